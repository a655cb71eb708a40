/*
 * An event that carries scene ids as one string, which SceneDataReceiver splits on commas.
 */
package cn.com.xy.sms.sdk.datamanagement.event;

import com.xy.bizport.bus.Event;

public class SceneIdsEvent extends Event {
    public final String sceneIds;

    public SceneIdsEvent(String sceneIds) {
        this.sceneIds = sceneIds;
    }
}
