/*
 * Wraps one java.lang.reflect.Method and calls it through invoke, turning the three reflection
 * failures into a checked ReflectionException that names the method. The receiver is typed as a
 * scene2d Actor, so only actors, or null for static methods, can be passed.
 */
package reflect;

import com.badlogic.gdx.scenes.scene2d.Actor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class MethodInvoker{
    public final Method method;

    /**
     * Creates a new MethodInvoker for the specified method.
     *
     * @param method the method to invoke
     */
    public MethodInvoker(Method method){
        this.method=method;
    }

    /**
     * Invokes the method on the specified instance with the specified
     * arguments. Individual arguments may be null.
     *
     * @param instance the reflection instance, or null if static
     * @param args the arguments to supply to the method
     * @return the return value from the method
     * @throws ReflectionException if any kind of reflection exception occurs
     * or if the method itself throws an exception
     */
    public final Object invoke(Actor instance,Object... args) throws ReflectionException{
        Method method=this.method;
        try{
            return method.invoke(instance,args);
        }catch(IllegalArgumentException e){
            throw new ReflectionException(
                "Illegal argument(s) supplied to method: "+method.getName(),e);
        }catch(IllegalAccessException e){
            throw new ReflectionException(
                "Illegal access to method: "+method.getName(),e);
        }catch(InvocationTargetException e){
            // The InvocationTargetException itself becomes the cause, so the method's own
            // exception sits one level deeper, at getCause().getCause().
            throw new ReflectionException(
                "Exception occurred in method: "+method.getName(),e);
        }
    }
}
