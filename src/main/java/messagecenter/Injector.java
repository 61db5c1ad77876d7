/*
 * Wires a Controller to its view by reflection. Each field marked Inject receives the view found
 * under its id, and each marked method becomes the click handler of that view. Call it after
 * getView returns the inflated view; with a null view nothing is bound.
 */
package messagecenter;

import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Injector {

    public static void inject(final Controller controller) {

        View view = controller.getView();

        if (view == null) {
            System.out.println("View was null!!!!!");
            return;
        }

        // getDeclaredFields covers only the controller's own class, so Inject fields declared in
        // superclasses stay unset. setAccessible lets private fields be written.
        for (final Field field : controller.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            Inject injectAnnotation = field.getAnnotation(Inject.class);
            if (injectAnnotation != null) {
                int id = injectAnnotation.id();
                try {
                    field.set(controller, view.findViewById(id));
                    System.out.println(String.format("injected field: %s", field.getName()));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        for (final Method method : controller.getClass().getDeclaredMethods()) {
            method.setAccessible(true);
            Inject injectAnnotation = method.getAnnotation(Inject.class);
            if (injectAnnotation != null) {
                int id = injectAnnotation.id();
                // The method is invoked with no arguments, so it must declare none. An id missing
                // from the view makes findViewById return null, and this line then throws.
                view.findViewById(id).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            method.invoke(controller);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                System.out.println(String.format("injected method: %s", method.getName()));
            }

        }
    }
}
