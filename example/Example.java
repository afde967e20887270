import org.apache.log4j.BasicConfigurator;

import com.torvano.insa.client.StatsPublisher;
import com.torvano.insa.client.StatsPublisher.Operator;

/**
 * An application that sends a few stats through StatsPublisher, configured by the
 * statistics.properties beside it.
 */
public class Example {

    /**
     * Sends the stats, then waits for the daemon publisher thread to send them.
     *
     * @param args not used
     */
    public static void main(String[] args) throws InterruptedException {
        BasicConfigurator.configure();
        StatsPublisher.setSource("shop");
        StatsPublisher.send("page.views", 1, Operator.INCREMENT);
        StatsPublisher.send("cart.value", 42.5, StatsPublisher.SET);
        StatsPublisher.send("jobs.done", 7, StatsPublisher.TOTAL, "batch");
        StatsPublisher.send("latency", 150, Operator.SET);
        StatsPublisher.send("debug.hits", 1, Operator.INCREMENT, "sandbox");
        // A daemon thread does not keep the JVM alive, so without this wait main could return and
        // end the process before the queued stats are sent.
        Thread.sleep(1000);
    }
}
