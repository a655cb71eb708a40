package cn.com.xy.sms.sdk.db.entity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes the server's pull data to the processors registered for its type: 1 public data, 2 scene
 * packages, 3 scene config.
 */
public class PullDataManager {
    /**
     * Copy-on-write, so a registration made during onPullData does not disturb the loop in
     * progress.
     */
    private static final List<DataProcessor> processors = new CopyOnWriteArrayList<>();

    public interface DataProcessor {
        boolean execute(String data);

        int getType();
    }

    /**
     * Hands each object of a JSON array to handleItem; true when the array parsed.
     */
    public abstract static class JsonArrayProcessor implements DataProcessor {
        private final int type;

        protected JsonArrayProcessor(int type) {
            this.type = type;
        }

        protected abstract void handleItem(JSONObject item);

        @Override
        public boolean execute(String data) {
            try {
                // Data that is not a JSON array gives false. Entries that are not objects are
                // skipped silently, and exceptions other than JSONException from handleItem
                // propagate.
                JSONArray items = new JSONArray(data);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item != null) {
                        handleItem(item);
                    }
                }
                return true;
            } catch (JSONException e) {
                return false;
            }
        }

        @Override
        public int getType() {
            return type;
        }
    }

    public static void registerProcessor(DataProcessor processor) {
        // There is no duplicate check, so a processor registered twice runs twice on each matching
        // pull.
        processors.add(processor);
    }

    /**
     * Called by the host's pull client; true when a processor of that type handled the data.
     */
    public static boolean onPullData(int type, String data) {
        boolean handled = false;
        // Every processor of the type runs, even after one has already handled the data.
        for (DataProcessor processor : processors) {
            if (processor.getType() == type) {
                // Uses |= rather than ||, so later processors still run after one returns true.
                handled |= processor.execute(data);
            }
        }
        return handled;
    }
}
