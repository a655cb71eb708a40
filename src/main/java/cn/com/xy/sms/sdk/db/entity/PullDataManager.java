package cn.com.xy.sms.sdk.db.entity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Routes the server's pull data to the processors registered for its type: 1 public data, 2 scene
 * packages, 3 scene config.
 */
public class PullDataManager {
    private static final List<DataProcessor> processors = new CopyOnWriteArrayList<>();

    public interface DataProcessor {
        boolean execute(String data);

        int getType();
    }

    public static void registerProcessor(DataProcessor processor) {
        processors.add(processor);
    }

    /**
     * Called by the host's pull client; true when a processor of that type handled the data.
     */
    public static boolean onPullData(int type, String data) {
        boolean handled = false;
        for (DataProcessor processor : processors) {
            if (processor.getType() == type) {
                handled |= processor.execute(data);
            }
        }
        return handled;
    }
}
