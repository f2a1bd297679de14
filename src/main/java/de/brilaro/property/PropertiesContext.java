/*
 * Tracks a tree of properties so that postconditions and change notifications run whenever one of
 * them is assigned, and holds a small service registry next to it. wrap or create(Class) call
 * attach, which walks each PropertiesAccessor and its nested accessors and hangs a PropertyHandler
 * on every property as interceptor and observer. Each handler checks its Postcondition predicates
 * after an assignment, rolls the value back when one fails, and then re-fires the properties named
 * by its OnValueChanged paths. execute defers these checks: changes are captured and checked once
 * per property when the callable returns. Every public entry point goes through the Barrier, which
 * binds the context to one thread or serializes callers with a lock.
 */
package de.brilaro.property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import std.Callable;
import std.Panic;

public final class PropertiesContext
{
   /**
    * Key under which each PropertyHandler stores this context in its container's MetaObject; wrap
    * uses it to find an existing context again.
    */
   private static final String META_CTX = "PropertiesContext";
   private final Barrier       barrier;
   /**
    * Set only when an unexpected Error or RuntimeException escapes enablePostconditions; from then
    * on checkState panics on every call that checks it.
    */
   private boolean             modelDamaged;

   /**
    * Guards each public operation of the context; within this class every enter is paired with a
    * leave in a finally block.
    */
   public interface Barrier
   {
      void enter();

      void leave();
   }

   /**
    * Reuses the context stored on the root, panicking first if that context is damaged, or else
    * builds a thread-bound one and attaches the root's properties; the root must be both a
    * MetaObject and a PropertiesAccessor, or the casts fail.
    */
   public static PropertiesContext wrap(Object root)
   {
      PropertiesContext ctx = (PropertiesContext) ((MetaObject) root).get(META_CTX);
      if (ctx != null)
      {
         ctx.checkState();
         return ctx;
      }
      else
      {
         ctx = create(); // defaults to thread barrier semantics
         ctx.attach(null, (PropertiesAccessor) root);
         return ctx;
      }

   }

   /**
    * THREAD binds the barrier to whichever thread calls create; LOCK lets any thread in but only
    * one at a time.
    */
   public enum DefaultBarrier
   {
      THREAD
      {
         @Override
         Barrier create()
         {
            return new ThreadBarrier(Thread.currentThread());
         }
      },
      LOCK
      {
         @Override
         Barrier create()
         {
            return new ReentrantLockBarrier();
         }
      };

      abstract Barrier create();

   }

   private static final class ReentrantLockBarrier implements Barrier
   {
      /**
       * Must be reentrant because execute enters the barrier and then checkState enters it again
       * on the same thread.
       */
      private final ReentrantLock lock = new ReentrantLock();

      @Override
      public void enter()
      {
         lock.lock();
      }

      @Override
      public void leave()
      {
         lock.unlock();
      }
   }

   /**
    * Does no locking: enter only rejects any thread other than the captured one, and leave has
    * nothing to undo.
    */
   private static final class ThreadBarrier implements Barrier
   {

      private final Thread scope;

      public ThreadBarrier(Thread scope)
      {
         this.scope = scope;
      }

      @Override
      public void enter()
      {
         assertScope();
      }

      private void assertScope()
      {
         if (Thread.currentThread() != scope)
         {
            throw new Panic("thread '" + Thread.currentThread() + "' is not allowed access instance. Please use " + scope);
         }
      }

      @Override
      public void leave()
      {

      }
   }

   private PropertiesContext(Barrier newBarrier)
   {
      this.environment = new IdentityHashMap<>(5);
      this.barrier = newBarrier;

   }

   /**
    * The returned context may only be used from the thread that calls this.
    */
   public static PropertiesContext create()
   {
      return create(DefaultBarrier.THREAD);
   }

   public static PropertiesContext create(DefaultBarrier barrier)
   {
      return create(barrier.create());
   }

   public static PropertiesContext create(Barrier barrier)
   {
      return new PropertiesContext(barrier);
   }

   /**
    * Keyed by Class identity; when two services share a supertype, the later put replaces the
    * earlier entry for that type.
    */
   private final Map<Class, Object> environment;

   /**
    * Adds the service to the environment, registered under its class, superclasses and interfaces.
    */
   public <T> void put(T service)
   {
      barrier.enter();
      try
      {
         // put it under all its supertypes
         for (Class<?> clazz : collect(service.getClass()))
         {
            environment.put(clazz, service);
         }
      }
      finally
      {
         barrier.leave();
      }
   }

   /**
    * Walks the superclass chain, adding the class itself and, for each class in the chain, its
    * superclass and its directly declared interfaces.
    */
   private List<Class<?>> collect(Class<?> clazz)
   {
      List<Class<?>> ret = new ArrayList<>();
      ret.add(clazz);
      Class<?> cur = clazz;

      while (cur != null)
      {
         ret.add(cur.getSuperclass());
         for (Class<?> iface : cur.getInterfaces())
         {
            ret.add(iface);
         }
         cur = cur.getSuperclass();
      }
      return ret;
   }

   /**
    * Returns the previously added service. The lookup does not automatically generate anything.
    * 
    * @param <T>
    * @param clazz
    * @return null or the instance
    */
   @Nullable
   public <T> T get(Class<T> clazz)
   {
      barrier.enter();
      try
      {
         // Exact-key lookup only, so it returns null unless some earlier put covered exactly this
         // class.
         return (T) environment.get(clazz);
      }
      finally
      {
         barrier.leave();
      }
   }

   public <T> T create(Class<T> clazz)
   {
      barrier.enter();
      try
      {
         // The new instance gets handlers attached, so its postconditions and OnValueChanged paths
         // take effect.
         T instance = Properties.create(clazz);
         attach(null, (PropertiesAccessor) instance);
         return instance;
      }
      finally
      {
         barrier.leave();
      }
   }

   /**
    * Runs the callable with postcondition checks deferred; enablePostconditions sits in a finally
    * block, so the captured changes are checked even when the callable throws.
    */
   public <R> R execute(Callable<R> callable)
   {
      barrier.enter();
      try
      {
         checkState();
         disablePostconditions();
         try
         {
            return callable.call();
         }
         finally
         {
            enablePostconditions();
         }
      }
      finally
      {
         barrier.leave();
      }
   }

   /**
    * Assignments observed while capturePostconditionChecks is true, kept in the order they
    * happened.
    */
   private List<CapturedChange>    capturedChanges = new ArrayList<>();
   private boolean                 capturePostconditionChecks;

   private void disablePostconditions()
   {
      capturePostconditionChecks = true;
   }

   private void enablePostconditions()
   {
      capturePostconditionChecks = false;
      try
      {
         /*
          * Assume that we have these changes:
          * 1. a = A1 (valid)
          * 2. a = A2 (invalid)
          * 3. a = A3 (valid)
          * 4. b = B1 (valid)
          * 5. b = B2 (invalid)
          * 6. c = C1 (valid)
          * we have now the sequences a = L1 [1,2,3]
          * b = L2 [4,5]
          * c = L3 [6]
          *
          * per property, only the transition from the first old value to the latest new value is checked.
          * if a check fails, all properties are rolled back to their first old value, but it is uncertain
          * whether this rollback raises a violation again.
          */

         Map<PropertyHandler, CapturedChange> firstChanges = new IdentityHashMap<>();
         // Overwritten on each change, so it ends up holding the latest change per handler, while
         // firstChanges keeps the earliest.
         Map<PropertyHandler, CapturedChange> lastChanges = new IdentityHashMap<>();
         for (CapturedChange captured : capturedChanges)
         {
            if (!firstChanges.containsKey(captured.propertyHandler))
            {
               firstChanges.put(captured.propertyHandler, captured);
            }
            lastChanges.put(captured.propertyHandler, captured);
         }

         // Emptied before checking, so nothing from this batch carries over into a later execute,
         // whatever the outcome.
         capturedChanges.clear();
         for (Map.Entry<PropertyHandler, CapturedChange> entry : lastChanges.entrySet())
         {
            // With the example above, a is checked once, from its value before A1 straight to A3;
            // the invalid A2 in between is never judged.
            try
            {
               // check from the first old value to the latest new value
               entry.getKey().onAssigned((PropertyWrite) entry.getKey().property, firstChanges.get(entry.getKey()).oldValue, entry.getValue().newValue);
            }
            catch (PostconditionViolationException ex)
            {
               // enter transition where any new change must be recorded again
               capturePostconditionChecks = true;
               // revert all changes by rolling back to the first, verified/to be verified element
               for (CapturedChange firstChange : firstChanges.values())
               {
                  ((Property) firstChange.propertyHandler.property).set(firstChange.oldValue);
               }
               // The rollback sets ran with capturing on, so they were appended to capturedChanges
               // instead of being checked; clearing drops them.
               capturePostconditionChecks = false;
               capturedChanges.clear();
               throw ex;
            }
         }
      }
      catch (PostconditionViolationException e)
      {
         // this is a controlled operation, thus just rethrow
         throw e;
      }
      catch (Error | RuntimeException ex)
      {
         // this leaves our model in a potentially inconsistent state
         this.modelDamaged = true;
         // An unexpected failure during the checks leaves the state unknown, so the context is
         // flagged and later checkState calls refuse to continue.
         throw ex;
      }
   }

   /**
    * Checks damage under the barrier; with a LOCK barrier this relies on the lock being reentrant
    * when the caller already holds it.
    */
   private void checkState()
   {
      barrier.enter();
      try
      {
         if (modelDamaged)
         {
            throw new Panic("the model and it's context have been damaged, cannot continue");
         }
      }
      finally
      {
         barrier.leave();
      }
   }

   /**
    * Gives each handler its parent and, for a property whose current value is itself a
    * PropertiesAccessor, its children, descending recursively; a nested accessor assigned later
    * gets no handlers from this pass.
    */
   private List<PropertyHandler> attach(@Nullable PropertyHandler parent, PropertiesAccessor props)
   {
      List<PropertyHandler> ret = new ArrayList<>();
      props.forEach(it ->
      {
         Property property = it;
         PropertyHandler handler = new PropertyHandler(parent, props, property);
         property.addInterceptor(handler);
         property.addObserver(handler);
         if (property.get() instanceof PropertiesAccessor)
         {
            List<PropertyHandler> children = attach(handler, (PropertiesAccessor) property.get());
            handler.setChildren(children);
         }
         ret.add(handler);
         return true;
      });

      return ret;
   }

   /**
    * a postcondition requires a per property access
    */
   class PropertyHandler implements PropertyInterceptor, PropertyObserver, PropertyAccessListener
   {
      /**
       * Stays null for a property with no nested accessor; triggerOnChanged treats null as no
       * children.
       */
      private List<PropertyHandler>  children;
      private boolean                modified;
      @Nullable
      private final PropertyHandler  parent;
      private final PropertiesAccessor   container;
      private final PropertyWithAnnotations property;
      private final List<Predicate>  postconditions;
      private final List<String>     valueChangeDispatcherPaths;

      /**
       * Reads the Postcondition and OnValueChanged annotations once, and as a side effect
       * registers this context on the container so wrap can find it.
       */
      public PropertyHandler(@Nullable PropertyHandler parent, PropertiesAccessor container, Property property)
      {
         this.parent = parent;
         this.container = container;
         this.property = (PropertyWithAnnotations) property;
         Postcondition postcondition = (Postcondition) this.property.getAnnotation(Postcondition.class);
         if (postcondition != null)
         {
            this.postconditions = new ArrayList<>(3);
            for (Class tClass : postcondition.value())
            {
               try
               {
                  // Each predicate class needs an accessible no-argument constructor; any failure
                  // to build one becomes a Panic during attach.
                  this.postconditions.add((Predicate) tClass.newInstance());
               }
               catch (Exception e)
               {
                  throw new Panic("failed to create postcondition of " + tClass + " must implement Predicate, public and empty constructor", e);
               }
            }
         }
         else
         {
            this.postconditions = Collections.emptyList();
         }
         OnValueChanged onValueChanged = (OnValueChanged) this.property.getAnnotation(OnValueChanged.class);
         if (onValueChanged != null)
         {
            valueChangeDispatcherPaths = new ArrayList<>(3);
            for (String path : onValueChanged.value())
            {
               valueChangeDispatcherPaths.add(path);
            }
         }
         else
         {
            valueChangeDispatcherPaths = Collections.emptyList();
         }


         ((MetaObject) container).put(META_CTX, PropertiesContext.this);
      }

      public void setChildren(List<PropertyHandler> children)
      {
         this.children = children;
      }


      String getName()
      {
         return property.getName();
      }

      @Override
      public InterceptionResult onAssign(PropertyWrite propertyWrite, Object oldValue, Object newValue)
      {
         // Accepts every value unchanged; only the flag is recorded here, and the checks happen in
         // onAssigned.
         modified = true;
         return InterceptionResult.accept(newValue);
      }

      @Override
      public void onAssigned(PropertyWrite property, Object oldValue, Object newValue)
      {
         // Inside execute the change is only recorded; enablePostconditions checks it later
         // against the first old value.
         if (capturePostconditionChecks)
         {
            // just delegate to builtin deferred transactional semantics
            capturedChanges.add(new CapturedChange(this, oldValue, newValue));
         }
         else
         {
            for (Predicate predicate : postconditions)
            {
               boolean accepted = false;
               PostconditionViolationException ex = null;
               try
               {
                  // A predicate rejects either by returning false or by throwing
                  // PostconditionViolationException; any other exception propagates unchanged.
                  accepted = predicate.apply(PropertiesContext.this, property.getParent(), (Property) property);
               }
               catch (PostconditionViolationException e)
               {
                  ex = e;
               }
               if (!accepted)
               {
                  // Read before the rollback, so the exception reports the rejected value and not
                  // the restored one.
                  Object ex_newValue = property.get(); // better debuggability
                  // rollback
                  ((Properties.PropertyDescriptor.AutoObjectProperty) property).setInternal(oldValue);
                  throw new PostconditionViolationException(property, ex_newValue, predicate, ex);
               }
            }

            for (String val : valueChangeDispatcherPaths)
            {
               // Paths are dispatched only after every predicate has passed.
               triggerOnChanged(this, split(val), val);
            }
         }
      }

      @Override
      public void onBeforeWrite(Property atom, Object oldValue, Object newValue)
      {
         // Pairs with the leave in onAfterWrite, so the barrier is held across a whole write.
         barrier.enter();
         checkState();
      }

      @Override
      public void onAfterWrite(Property atom, Object oldValue, Object newValue)
      {
         barrier.leave();
      }

      @Override
      public void onBeforeRead(Property atom, Object currentValue)
      {
         barrier.enter();
         checkState();
      }

      @Override
      public void onAfterRead(Property atom, Object lastValue)
      {
         barrier.leave();
      }

      private List<String> split(String path)
      {
         // Quoted so the slash is matched literally; for example, "../total" becomes [.., total].
         String[] segs = path.split(Pattern.quote("/"));
         List<String> tmp = new ArrayList<>();
         for (String seg : segs)
         {
            tmp.add(seg);
         }

         return tmp;
      }

      /**
       * Resolves one segment per call: ".." moves to the parent handler, and any other name is
       * looked up among the current handler's children. For example, from the handler of x,
       * "../total" goes up to x's parent handler, whose children are x and its siblings, and then
       * notifies total.
       */
      private void triggerOnChanged(PropertyHandler parent, List<String> segs, String path)
      {
         String name = segs.remove(0);
         if (name.equals(".."))
         {
            // Going above the root handler stops without error and notifies nothing.
            if (parent.parent != null)
            {
               List<String> tmp = new ArrayList<>();
               tmp.addAll(segs);
               triggerOnChanged(parent.parent, tmp, path);
            }
         }
         else
         {
            boolean matched = false;
            for (PropertyHandler child : parent.children != null ? parent.children : Collections.<PropertyHandler>emptyList())
            {
               if (child.getName().equals(name))
               {
                  matched = true;
                  if (segs.isEmpty())
                  {
                     // finally. notify
                     notifyOnChanged(child.property);
                  }
                  else
                  {
                     Object value = child.property.get();
                     // A null intermediate value cuts the path short, so nothing is notified and
                     // nothing is thrown.
                     if (value == null)
                     {
                        // no notification, we could arguably throw a IllegalStateException here
                     }
                     else
                     {
                        if (value instanceof PropertiesAccessor)
                        {
                           triggerOnChanged(child, new ArrayList<>(segs), path);
                        }
                        else
                        {
                           // A non-null intermediate that is not a PropertiesAccessor cannot be
                           // descended into, so the path is rejected.
                           throw new PostconditionViolationException(OnValueChanged.class.getName() + " path modelDamaged: " + path);
                        }
                     }
                  }

                  break;
               }
            }

            if (!matched)
            {
               // Raised when no child matches the segment, for example a misspelled property name
               // in the annotation.
               throw new PostconditionViolationException(OnValueChanged.class.getName() + " path not found: " + path);
            }
         }
      }

      /**
       * Reassigns the current value, so the target's own interceptors and observers run again,
       * including its postconditions and its own OnValueChanged paths.
       */
      private void notifyOnChanged(PropertyWithAnnotations property)
      {
         Object value = property.get();
         ((Property) property).set(value);
      }
   }

   /**
    * One observed assignment: the handler it belongs to, plus the old and new values passed to
    * onAssigned.
    */
   private class CapturedChange
   {
      private final PropertyHandler propertyHandler;
      private final Object          oldValue;
      private final Object          newValue;

      public CapturedChange(PropertyHandler propertyHandler, Object oldValue, Object newValue)
      {
         this.propertyHandler = propertyHandler;
         this.oldValue = oldValue;
         this.newValue = newValue;
      }
   }
}
