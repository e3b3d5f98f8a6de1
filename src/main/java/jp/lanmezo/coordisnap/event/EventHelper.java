package jp.lanmezo.coordisnap.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.lanmezo.coordisnap.util.GLog;

/**
 * Small event bus between screens. A subscriber declares a public method onEvent(SomeEvent) for
 * each event class it wants; post delivers the event, in the posting thread, to every registered
 * subscriber whose onEvent parameter accepts it. Subscribers register while visible and
 * unregister when they go away.
 */
public final class EventHelper {

    private static final String TAG = "EventHelper";
    private static final String METHOD_NAME = "onEvent";

    private static final List<Object> subscribers = new CopyOnWriteArrayList<>();

    private EventHelper() {
    }

    /**
     * Registering the same subscriber twice has no further effect.
     */
    public static void register(Object subscriber) {
        if (subscriber != null && !subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    /**
     * An event no subscriber takes is dropped. An exception thrown by a subscriber is logged and
     * does not stop delivery to the others.
     */
    public static void post(Object event) {
        if (event == null) {
            return;
        }
        for (Object subscriber : subscribers) {
            for (Method method : subscriber.getClass().getMethods()) {
                if (!METHOD_NAME.equals(method.getName())) {
                    continue;
                }
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length != 1 || !parameterTypes[0].isInstance(event)) {
                    continue;
                }
                try {
                    // A subscriber class that is not public still gets its public onEvent called.
                    method.setAccessible(true);
                    method.invoke(subscriber, event);
                } catch (IllegalAccessException e) {
                    GLog.e(TAG, "cannot call " + method, e);
                } catch (InvocationTargetException e) {
                    GLog.e(TAG, "subscriber failed: " + method, e.getCause());
                }
            }
        }
    }
}
