package messagecenter;

import com.ralnovia.craigslistcheckerv2.Singleton;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners are keyed by the exact runtime class of the message. A listener for a superclass does
 * not receive subclass messages.
 */
public class MessageCenter {
    /*
        This class is needed to pass messages across the app.
        To send a message all you need to do is use this line:
        MessageCenter.send(new messagecenter.AdapterMessage<>(int id, ItemBasic itemBasic));

        to receive a message from say Messagecenter.send(new messagecenter.AdapterMessage<>(int id, ItemBasic itemBasic))
        we would go into a class and use this annotation for the method you want to receive
        the message in:

        @Listen()
        public void when messagecenter.AdapterMessage<ItemBasic> is received {
            // Code here for when a messagecenter.AdapterMessage with args types of <ItemBasic> is received.
        }
     */
    private static class Invoker {
        public final Controller controller;
        public final Method method;
        public final Listen annotation;

        public Invoker(Controller controller, Method method) {
            this.controller = controller;
            this.method = method;
            annotation = method.getAnnotation(Listen.class);
        }
    }

    /**
     * All access goes through synchronized static methods.
     */
    private static final Map<Class<? extends Message>, List<Invoker>> activeListeners =
            new HashMap<>();

    public synchronized static void register(Controller controller) {
        // For all method in the controller passed in.
        for (Method method : controller.getClass().getMethods()) {
            // Check if the controller method has annotation.
            if (method.isAnnotationPresent(Listen.class)) {
                Class<?>[] parameters = method.getParameterTypes();
                // Make sure there is only one parameter.
                if (parameters.length != 1) {
                    throw new RuntimeException(
                            String.format(
                                    "invalid method for Listen annotation, found %d parameters, expecting 1",
                                    parameters.length
                            )
                    );
                }
                // Get the Class<Message> we want our annotated method to receive.
                if (!Message.class.isAssignableFrom(parameters[0])) {
                    throw new RuntimeException(
                            String.format(
                                    "invalid method for Listen annotation, found %s when expecting Class<? extends Message>",
                                    parameters[0].getSimpleName()
                            )
                    );
                }
                @SuppressWarnings("unchecked") Class<? extends Message> messageClass =
                        (Class<? extends Message>) parameters[0];
                // Check if we already have invokers for this Class<Message> running.
                if (!activeListeners.containsKey(messageClass)) {
                    // If we don't we instantiate a collection to hold them.
                    activeListeners.put(messageClass, new CopyOnWriteArrayList<Invoker>());
                }
                // Grab the active invokers already running with Class<Message>
                List<Invoker> invokers = activeListeners.get(messageClass);
                // Add a new invoker
                invokers.add(0, new Invoker(controller, method));
            }
        }
    }

    /**
     * Removes every invoker for this controller, across all message types.
     */
    public synchronized static void unregister(Controller controller) {
        for (List<Invoker> listener : activeListeners.values()) {
            for (Invoker invoker : listener) {
                if (invoker.controller.equals(controller)) {
                    listener.remove(invoker);
                }
            }
        }
    }

    /**
     * Each call is posted to the main activity's UI thread, so listeners run later and not inside
     * send.
     */
    public synchronized static void send(final Message message) {
        if (activeListeners.containsKey(message.getClass())) {
            // For each invoker for this Message class
            for (final Invoker invoker : activeListeners.get(message.getClass())) {
                // Execute the method for this invoker and that Class<Message>
                Singleton.getMainActivity().runOnUiThread(()-> {
                    try {
                        invoker.method.invoke(invoker.controller, message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                // The break happens at posting time, whatever the posted call later does.
                if (invoker.annotation.consumed()) {
                    break;
                }
            }
        }
    }
}
