/*
 * An event that carries one scene JSONObject through the EventBus to its subscribers.
 */
package cn.com.xy.sms.sdk.datamanagement.event;

import com.xy.bizport.bus.Event;

import org.json.JSONObject;

public class SceneEvent extends Event {
    public final JSONObject scene;

    public SceneEvent(JSONObject scene) {
        this.scene = scene;
    }
}
