/*
 * Subscribes to topic ON_GET_SCENES when constructed. It turns each SceneIdsEvent's
 * comma-separated ids into a trimmed list and passes that list to SceneJarUpdater. Each instance
 * adds another subscriber, so creating two makes every event trigger two updates.
 */
package cn.com.xy.sms.sdk.publicservice.receiver;

import cn.com.xy.sms.sdk.datamanagement.event.SceneIdsEvent;
import cn.com.xy.sms.sdk.publicservice.scene.SceneJarUpdater;

import com.xy.bizport.bus.Event;
import com.xy.bizport.bus.EventBus;
import com.xy.bizport.bus.Subscriber;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the scene ids of a public-information answer to SceneJarUpdater.
 */
public class SceneDataReceiver {
    public SceneDataReceiver() {
        EventBus.getInstance().subscribe("ON_GET_SCENES", new Subscriber() {
            @Override
            public void onEvent(Event event) {
                // Other event types posted on this topic are ignored.
                if (event instanceof SceneIdsEvent) {
                    List<String> scenes = new ArrayList<>();
                    // " a, b" becomes ["a","b"]. split keeps empty parts in the middle, so "a,,b"
                    // yields a middle "" but drops trailing ones. This runs on the thread that
                    // posted the event.
                    for (String sceneId : ((SceneIdsEvent) event).sceneIds.split(",")) {
                        scenes.add(sceneId.trim());
                    }
                    SceneJarUpdater.getInstance().updateJarByScenes(scenes);
                }
            }
        });
    }
}
