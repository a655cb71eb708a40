package cn.com.xy.sms.sdk.datamanagement.init;

import cn.com.xy.sms.sdk.db.base.BaseManager;

public class DataManagementInitializer {
    /**
     * Opens the database, so that the tables exist before the first call.
     */
    public DataManagementInitializer() {
        // The handle is dropped. The call is made only so that the tables get created.
        BaseManager.getDatabase();
    }
}
