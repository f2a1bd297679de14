package de.brilaro.property;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An ObjectProperty represents an arbitrary object, wrapping it in a first class object of the Property concept.
 * 
 * @param <T>
 *          the dynamic type of the object held by the property.
 */
public class ObjectProperty<T> implements PropertyWrite<T>, Property<T>
{
   private T                                           mValue;
   private volatile List<PropertyAccessListener<? super T>> mAccessListener;
   private volatile List<PropertyObserver<? super T>>  mObservers;
   private volatile List<PropertyInterceptor<? super T>> mInterceptors;
   private final Object                                mParent;
   private final String                                mName;
   /**
    * Set while set() is notifying. A nested set() from a listener, interceptor or observer then
    * only assigns the raw value.
    */
   private boolean                                     mDisableNotifications;

   /**
    * A property with a parent owner (e.g. the containing object it belongs to), an implicit name and its initial value.
    * Desired invariants cannot be checked at this point.
    * 
    * @param parent
    *          can be a object which owns this property or null.
    * @param name
    *          can be empty if no parent is defined.
    * @param initial
    *          the initial value.
    */
   public ObjectProperty(Object parent, String name, T initial)
   {
      mParent = parent;
      mName = name;
      mValue = initial;
   }

   /**
    * Clones the given ObjectProperty.
    */
   ObjectProperty(final ObjectProperty<T> cloneMe)
   {
      // Only parent, name and value are copied; listeners, observers and interceptors are not. The
      // value is read through get(), so read listeners of the source run.
      mParent = cloneMe.getParent();
      mName = cloneMe.getName();
      mValue = cloneMe.get();
   }

   /**
    * Adds a read and write notification which is performed such that all listeners were notified before and after the
    * atom operation.
    * 
    * @param listener
    *          a listener.
    */
   @Override
   public void addAccessListener(PropertyAccessListener<? super T> listener)
   {
      // Created once under the instance lock. The copy-on-write list lets listeners be added or
      // removed while a notification is iterating.
      if (mAccessListener == null)
      {
         synchronized (ObjectProperty.this)
         {
            if (mAccessListener == null)
            {
               mAccessListener = new CopyOnWriteArrayList<PropertyAccessListener<? super T>>();
            }
         }
      }

      mAccessListener.add(listener);
   }

   @Override
   public void removeAccessListener(PropertyAccessListener<? super T> listener)
   {
      if (mAccessListener != null)
      {
         mAccessListener.remove(listener);
      }
   }

   /**
    * Adds a property write notification which is just performed after the operation.
    */
   @Override
   public void addObserver(PropertyObserver<? super T> observer)
   {
      if (mObservers == null)
      {
         synchronized (ObjectProperty.this)
         {
            if (mObservers == null)
            {
               mObservers = new CopyOnWriteArrayList<PropertyObserver<? super T>>();
            }
         }
      }

      mObservers.add(observer);
   }

   @Override
   public void removeObserver(PropertyObserver<? super T> observer)
   {
      if (mObservers != null)
      {
         mObservers.remove(observer);
      }
   }

   /**
    * Interceptors are performed before any observer notification and they can also alter on the fly or reject.
    */
   @Override
   public void addInterceptor(PropertyInterceptor<? super T> interceptor)
   {
      if (mInterceptors == null)
      {
         synchronized (ObjectProperty.this)
         {
            if (mInterceptors == null)
            {
               mInterceptors = new CopyOnWriteArrayList<PropertyInterceptor<? super T>>();
            }
         }
      }

      mInterceptors.add(interceptor);
   }

   @Override
   public void removeInterceptor(PropertyInterceptor<? super T> interceptor)
   {
      if (mInterceptors != null)
      {
         mInterceptors.remove(interceptor);
      }
   }

   @Override
   public void set(T update) throws OutOfRangeException
   {

      // Re-entrant call during a notification: no interceptors, observers or access listeners run
      // for this assignment.
      if (mDisableNotifications)
      {
         mValue = update;
         return;
      }
      // Set before the try, so the finally block always clears it, even when an observer throws.
      mDisableNotifications = true;
      try
      {
         // Listener and interceptor failures do not stop the remaining callbacks. The first one is
         // rethrown after all phases; later ones are only collected.
         Throwable firstError = null;
         List<Throwable> suppressedErrors = null;
         T oldValue = mValue;

         /*
          * the atom listeners are invoked first. Any exception is collected and rethrown after all notifications.
          */
         List<PropertyAccessListener<? super T>> listeners = mAccessListener;
         if (listeners != null)
         {
            for (PropertyAccessListener<? super T> listener : mAccessListener)
            {
               try
               {
                  listener.onBeforeWrite(this, oldValue, update);
               }
               catch (Throwable thr)
               {
                  if (firstError == null)
                  {
                     firstError = thr;
                  }
                  else
                  {
                     if (suppressedErrors == null)
                     {
                        suppressedErrors = new ArrayList<Throwable>();
                     }
                     suppressedErrors.add(thr);
                  }
               }
            }
         }
         /*
          * the interceptors are invoked second, since they maybe reject the change
          */
         boolean accepted = true;
         if (mInterceptors != null)
         {
            T interceptedValue = update;
            for (PropertyInterceptor<? super T> vetoable : mInterceptors)
            {
               try
               {
                  // Each interceptor receives the original update. Only the value from the last
                  // non-rejecting interceptor is kept.
                  PropertyInterceptor.InterceptionResult result = vetoable.onAssign(this, mValue, update);
                  if (result.isRejected())
                  {
                     accepted = false;
                     // Thrown inside the try, so the catch below records it like any other failure
                     // and the loop continues with the next interceptor.
                     throw new OutOfRangeException("set value rejected by " + vetoable);
                  }
                  else
                  {
                     // next round, okay
                     interceptedValue = (T) result.getValue();
                  }
               }
               catch (Throwable thr)
               {
                  accepted = false;
                  if (firstError == null)
                  {
                     firstError = thr;
                  }
                  else
                  {
                     if (suppressedErrors == null)
                     {
                        suppressedErrors = new ArrayList<Throwable>();
                     }
                     suppressedErrors.add(thr);
                  }
                  continue;
               }
            }
            update = interceptedValue;
         }

         /*
          * only an accepted value is propagated to the internal field
          */
         if (accepted)
         {
            // A rejection anywhere leaves mValue at its old value.
            mValue = update;
         }
         else
         {
            update = mValue;
         }

         /*
          * the observers are notified at last
          */
         if (mObservers != null)
         {
            for (PropertyObserver<? super T> observer : mObservers)
            {
               // Observer exceptions are not collected. They leave set() at once and skip the
               // onAfterWrite listeners.
               observer.onAssigned(this, oldValue, update);
            }
         }

         if (mAccessListener != null)
         {
            for (PropertyAccessListener<? super T> listener : mAccessListener)
            {
               try
               {
                  listener.onAfterWrite(this, oldValue, update);
               }
               catch (Throwable thr)
               {
                  if (firstError == null)
                  {
                     firstError = thr;
                  }
                  else
                  {
                     if (suppressedErrors == null)
                     {
                        suppressedErrors = new ArrayList<Throwable>();
                     }
                     suppressedErrors.add(thr);
                  }
               }
            }
         }

         if (firstError != null)
         {
            if (suppressedErrors != null)
            {
               for (Throwable thr : suppressedErrors)
               {
                  // TODO this should called some kind of addSuppressed throwable, but there seems to miss
               }
            }

            // Rethrows checked throwables without declaring them, so callers may receive a checked
            // exception that is not in the throws clause.
            throwUnchecked(firstError);
         }
      }
      finally
      {
         mDisableNotifications = false;
      }
   }

   /**
    * T is inferred as an unchecked type at the call site. The cast is erased, so any Throwable
    * passes through.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> void throwUnchecked(Throwable thr) throws T
   {
      throw (T) thr;
   }

   /**
    * This is a protected unguarded method which just performs a raw internal set operation, without any notifications or
    * checks for validity (or change) etc.
    */
   protected void setInternal(T update)
   {
      // Used for rollbacks that must not trigger interceptors or observers again.
      mValue = update;
   }

   /**
    * Invalidates this property by assigning its current value again, which triggers all notifications.
    */
   @Override
   public void invalidate()
   {
      set(get());
   }

   /**
    * Returns true, if the internal value is not null.
    * 
    * @return see explanation
    */
   @Override
   public boolean isPresent()
   {
      return get() != null;
   }

   /**
    * Returns true, if the internal value is null.
    * 
    * @return see explanation
    */
   @Override
   public boolean isEmpty()
   {
      return get() == null;
   }

   @Override
   public Object getParent()
   {
      return mParent;
   }

   @Override
   public String getName()
   {
      return mName;
   }

   @Override
   public T get()
   {
      if (mAccessListener != null)
      {
         Throwable firstError = null;
         List<Throwable> suppressedErrors = null;
         for (PropertyAccessListener<? super T> listener : mAccessListener)
         {
            try
            {
               listener.onBeforeRead(this, mValue);
            }
            catch (Throwable thr)
            {
               if (firstError == null)
               {
                  firstError = thr;
               }
               else
               {
                  if (suppressedErrors == null)
                  {
                     suppressedErrors = new ArrayList<Throwable>();
                  }
                  suppressedErrors.add(thr);
               }
            }
         }
         // Read once, so onAfterRead and the caller see the same value even if a listener assigns
         // during the read callbacks.
         T value = mValue;
         for (PropertyAccessListener<? super T> listener : mAccessListener)
         {
            try
            {
               listener.onAfterRead(this, value);
            }
            catch (Throwable thr)
            {
               if (firstError == null)
               {
                  firstError = thr;
               }
               else
               {
                  if (suppressedErrors == null)
                  {
                     suppressedErrors = new ArrayList<Throwable>();
                  }
                  suppressedErrors.add(thr);
               }
            }
         }

         if (firstError != null)
         {
            throwUnchecked(firstError);
         }
         return value;
      }
      return mValue;
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      // Compares name and value only; parent and callbacks are ignored. mValue is read directly,
      // so no read listeners run.
      ObjectProperty<?> that = (ObjectProperty<?>) o;

      if (mName != null ? !mName.equals(that.mName) : that.mName != null) return false;
      if (mValue != null ? !mValue.equals(that.mValue) : that.mValue != null) return false;

      return true;
   }

   @Override
   public int hashCode()
   {
      // The hash changes whenever the value changes. Keep instances out of hash-based collections
      // while they are being assigned.
      int result = mName != null ? mName.hashCode() : 0;
      result = 31 * result + (mValue != null ? mValue.hashCode() : 0);
      return result;
   }

   @Override
   public String toString()
   {
      // Goes through get(), so read listeners run.
      return "" + get();
   }
}
