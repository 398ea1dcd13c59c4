/*
 * Wraps one java.lang.reflect.Field so that get and set report reflection failures as
 * ReflectionException, keeping the original exception as the cause. On a read,
 * IllegalArgumentException means the instance has the wrong class. On a write, it means the value
 * does not suit the field. IllegalAccessException means the field cannot be reached. Neither
 * method declares the checked ReflectionException; rethrow lets it out without the compiler's
 * check.
 */
package reflect;

import java.lang.reflect.Field;

public final class FieldAccessor{
    public final Field field;

    /**
     * Creates a new FieldAccessor for the specified field.
     *
     * @param field the field to access
     */
    public FieldAccessor(Field field){
        this.field=field;
    }

    /**
     * Returns the specified field relative to the specified instance.
     *
     * @param instance the instance to read from, or null if static
     * @return the value of the field
     * @throws ReflectionException if any kind of reflection exception occurs
     */
    public final Object get(Object instance){
        try{
            // For an instance field, a null instance makes Field.get throw NullPointerException,
            // which is not wrapped here.
            return field.get(instance);
        }catch(IllegalArgumentException e){
            throw rethrow(new ReflectionException(
                "Object is not an instance of "+field.getDeclaringClass(),e));
        }catch(IllegalAccessException e){
            throw rethrow(new ReflectionException(
                "Illegal access to field: "+field.getName(),e));
        }
    }

    /**
     * Sets the field relative to the specified instance.
     *
     * @param instance the instance to write to, or null if static
     * @param value the desired new value of the field
     * @throws ReflectionException if any kind of reflection exception occurs
     */
    public final void set(Object instance,Object value){
        try{
            field.set(instance,value);
        }catch(IllegalArgumentException e){
            throw rethrow(new ReflectionException(
                "Argument not valid for field: "+field.getName(),e));
        }catch(IllegalAccessException e){
            throw rethrow(new ReflectionException(
                "Illegal access to field: "+field.getName(),e));
        }
    }

    // ReflectionException is checked; it leaves get and set without being declared
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T{
        // T is erased, so the cast checks nothing and the exception leaves unchanged; the method
        // never returns, and callers write throw rethrow(...) only so the compiler sees the branch
        // end.
        throw (T)thrown;
    }
}
