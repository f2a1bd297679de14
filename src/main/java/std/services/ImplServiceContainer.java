/*
 * Keeps a registry of declared modules and drives their lifecycle: declaration, start with
 * dependency resolution, stop, removal and status broadcasting. Almost every public mutation is
 * queued through later onto a one-thread container executor, so registration, start, stop and
 * removal change mServices, mTrackings and mStatusReceivers from that thread, while getters such
 * as getModules read from the caller's thread. Starting a module builds a depth-first dependency
 * list from its require, want and after declarations. It then runs injection and export creation
 * for each entry on that entry's own executor, blocking until each one finishes. Stopping and
 * removing walk the modules that import from the target, transitively, take each running one down,
 * and report every change to the event declarations of registered modules.
 */
package std.services;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;

import std.Err;
import std.Lang;
import std.None;
import std.Optional;
import std.Panic;
import std.RefObject;
import std.Reflection;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.ExecutorService;
import std.concurrent.Task;
import std.services.DeclarationScanner.Declaration;
import std.services.DeclarationScanner.DeclarationAfter;
import std.services.DeclarationScanner.DeclarationEvent;
import std.services.DeclarationScanner.DeclarationExecutor;
import std.services.DeclarationScanner.DeclarationExport;
import std.services.DeclarationScanner.DeclarationImport;
import std.services.DeclarationScanner.DeclarationRequire;
import std.services.DeclarationScanner.DeclarationRunOnce;
import std.services.DeclarationScanner.DeclarationWant;
import std.services.DeclarationScanner.EventAction;

class ImplServiceContainer implements ServiceContainer {

   /**
    * Registered modules in declaration order; entries are added and removed only inside later
    * tasks.
    */
   private final List<ImplDeclaredService>                  mServices       = new ArrayList<ImplDeclaredService>();
   /**
    * One tracking record per module that was declared while tracking was on; getTrackings hands
    * out this live list, not a copy.
    */
   private final List<ModuleTrackings>                      mTrackings      = new ArrayList<ModuleTrackings>();
   /**
    * Receivers are added and removed only on the container thread; fireStatus calls each of them
    * once per registered module.
    */
   private final List<ModuleStatusReceiver>                 mStatusReceivers = new ArrayList<>();
   /**
    * Backed by a pool with a single thread, so tasks submitted through later never run
    * concurrently with each other.
    */
   private final Executor                                   mExecutor              ;
   /**
    * Decides whether declare, inject, create and the service contexts record TrackedReference
    * entries; turning it on does not backfill modules declared earlier.
    */
   private       boolean                                    mTracking              ;
   private       Thread                                     mExecutorThread;



   private void shutdownAndAwait(){}

   ImplServiceContainer(){
      // Inside this lambda, this is the container, so the thread name carries the container's
      // identity hash. The thread is a daemon, so queued container work does not keep the JVM
      // alive.
      mExecutor = Exec.from( Executors.newFixedThreadPool( 1, (run)->{
         Thread thread = new Thread( run );
         mExecutorThread = thread;
         thread.setDaemon(true );
         thread.setName( "serviceContainer["+System.identityHashCode( this )+"]" );
         return thread;
      } ) );
      java.lang.Runtime.getRuntime().addShutdownHook( new Thread(){ @Override public void run(){ shutdownAndAwait(); } });
   }

   @Override public void shutdown() {

   }

   @Override public void setTracking( boolean enabled ){
      mTracking = enabled;
      // The clear is queued rather than done here, so declare tasks already in the queue may still
      // append records before the list is emptied.
      if( !enabled )later( ()->mTrackings.clear() );
   }
   /**
    * Live list that the container thread keeps mutating.
    */
   @Override public List<ModuleTrackings> getTrackings(){ return mTrackings; }
   /**
    * Snapshot copy taken on the caller's thread; modules whose declare task has not run yet are
    * missing from it.
    */
   @Override public List<DeclaredModule> getModules() { return new ArrayList<DeclaredModule>( mServices ); }

   /**
    * Returns at once with a module whose scan and executor do not exist yet; getName on it returns
    * an empty string until init runs. The queued task ignores a second declaration of the same
    * module instance, compared by identity, and reports the existing entry as the related service.
    * The tracking record is added before init, so a module whose init throws keeps its record but
    * never enters mServices.
    */
   @Override public ImplDeclaredService declare( ServiceDSL.Module module ){

      ImplDeclaredService service = new ImplDeclaredService( module );
      later( ()->{


         for( ImplDeclaredService s : mServices ){
            if( s.mModule == service.mModule){ notify( ServiceNotificationType.ServiceAddingIgnored, service, s ); return;}
         }
         if( mTracking )mTrackings.add( service.getTrackings() );

         try{
            service.init();
            mServices.add(service);
            // Runs after the add, so the newcomer's event declarations hear about every registered
            // module, including itself.
            replayStatusChangedTo(service);
            notify( ServiceNotificationType.ServiceAdded, service, null );
         }catch( Throwable e ){
            notifyLifecycleErr( ServiceNotificationType.ServiceAddingIgnored, service, e );
         }

      } );
      return service;
   }

   /**
    * Fire-and-forget: callers return before the task runs. If the executor refuses the submission,
    * the runnable is dropped and the error is only printed.
    */
   private void later( Runnable runnable ){
      mExecutor.submit( runnable ).ifErr( ( e )-> {
         notifyErrAlreadyShutdown( "this container has been shutdown already", e );
         return Result.noValue();
      });
   }

   private void notifyErrAlreadyShutdown( String message, AsyncErr err ){

      Lang.println( "TODO fire into callback {}", err );

   }

   /**
    * Builds a line such as "ServiceAddingIgnored - Foo(Foo)". The line is logged only in debug
    * mode, but the status broadcast is queued in every case.
    */
   private void notify(ServiceNotificationType type, ImplDeclaredService service, ImplDeclaredService relatedService ) {
      StringBuilder sb = new StringBuilder();
      sb.append( type ).append( ' ' ).append( '-' ).append( ' ' ).append( service.getName() );

      if( relatedService != null )sb.append( '(' ).append( relatedService.getName() ).append( ')' );
      log( sb.toString() );

      fireStatus();
   }

   /**
    * The throwable is wrapped in an Err with None.NIL as its value so the compact formatter can
    * render it.
    */
   private void notifyLifecycleErr( ServiceNotificationType type, ImplDeclaredService service, Throwable error ){
      log(type + " - " + service.getDebugName() + "\n" + Err.ErrFormatter.Compact.format( new Err<>( None.NIL, error ) ));
      fireStatus();
   }

   private void notifyServiceUnknown( DeclaredModule service ){
      log( "unkown service " + service );
   }

   private void notifyServiceUnknown( Class<?> c ){
      log( "unkown service " + c.getName() );
   }
   /**
    * Prints through Lang.println with the parameters, and only while the container's Debug feature
    * is active.
    */
   private void log( String message, Object ... parameter ){
      if( ServiceContainer.FeaturesContainer.Debug.isActive() )Lang.println( message, parameter );
   }

   /**stop & delete**/
   @Override public void remove( Object object ){
      // Defaults to removing the target together with every module that imports from it, directly
      // or transitively.
      remove( object, true );
   }

   /**
    * Dispatches on the argument: a Class removes every module exporting an assignable type, a
    * DeclaredModule is removed directly, a raw module is matched by identity, and anything else is
    * matched against the export instances of running modules. A null argument does nothing. The
    * search loops can walk mServices freely because removeInternal only queues another task, so
    * nothing is removed while they iterate.
    */
   @Override public void remove( Object object, boolean withTreeChildren ){
      if( object == null )return;

      if( object.getClass() == Class.class ){
         /**Remove by Class**/
         later(  ()->{
            for( ImplDeclaredService service : mServices ){
               // Matching uses isAssignableFrom, so passing an interface removes every module that
               // exports an implementation of it.
               if( service.exports((Class<?>)object) ){
                  removeInternal( service, withTreeChildren );
               }
            }
         }  );
      }else if( object instanceof DeclaredModule){
         removeInternal((DeclaredModule)object, withTreeChildren );

      }else if( object instanceof ServiceDSL.Module){
         /**Remove by Raw/Module**/
         later(  ()->{
            for( ImplDeclaredService service : mServices ){
               if( service.getModule() == object )removeInternal( service, withTreeChildren );
            }
         }  );

      }else{
         /**Remove by Instance/Compare**/
         later(  ()->{
            for( ImplDeclaredService service : mServices ){
               if( service.getStatus() == ServiceStatus.Running ){
                  // Only the first running module holding this exact instance is removed; the
                  // return ends the search.
                  for( DeclarationExport e : service.getByType( DeclarationExport.class ) ){
                     if( e.getExport() == object ){
                        removeInternal( service, withTreeChildren );
                        return;
                     }
                  }
               }

            }
         }  );
      }
   }

   /**
    * The caller has to pass a module of this container, since the cast to ImplDeclaredService is
    * unchecked here. A module no longer in mServices, for example one already removed as a child
    * of an earlier removal, is only logged as unknown.
    */
   private void removeInternal( DeclaredModule object, boolean withTreeChildren ){
      if( object == null )return;

      later( ()->{

         if( mServices.indexOf( object ) == -1 ){
            notifyServiceUnknown( object );
            return;
         }

         try{
            /**first stop all..**/
            List<ImplDeclaredService> all = getChildren( (ImplDeclaredService)object, ChildMode.MayImportIncludingTransitive );


            // Appended last so that importers are taken down before the module they import from.
            all.add( (ImplDeclaredService)object );
            for( ImplDeclaredService s : all ){

               switch( s.mStatus ){
                  // With withTreeChildren false, children are only stopped and keep their
                  // executors, while the target itself is always marked for removal.
                  case Running :{ takeDown( s, withTreeChildren || object == s ); break; }
                  // Destroy shuts the module executor, and only entries that are about to leave
                  // mServices are destroyed.
                  case Stopped :{ if( withTreeChildren || object == s )s.destroy(); break;}
                  case Failed : { if( withTreeChildren || object == s )s.destroy(); break;}
                  // start and takeDown await their module tasks on this same container thread, and
                  // they finish by setting Running, Failed or Stopped, so no queued container task
                  // sees these states. The error thrown here is caught below and reported as
                  // ServiceStopFailed.
                  case Starting : {
                     throw  new InternalError( "starting a module blocks this thread, this state cannot be reached" );
                  }
                  case Stopping : {
                     throw  new InternalError( "starting a module blocks this thread, this state cannot be reached" );
                  }
                  default: throw new InternalError( "implement me " + s.mStatus );
               }
               if( withTreeChildren ){
                  // The module is removed before onStatusChanged, so its own event declarations
                  // are not consulted. A running module is therefore reported twice, once by
                  // takeDown and once here.
                  mServices.remove( s );
                  onStatusChanged( s );
                  log( "removed {}", s.getDebugName() );
               }else{
                  if( object == s ){
                     mServices.remove( s );
                     onStatusChanged( s );
                     log( "removed {}", s.getDebugName() );
                  }
               }
            }

         }catch( Throwable e ){
            notifyLifecycleErr(ServiceNotificationType.ServiceStopFailed, (ImplDeclaredService)object, e );
         }

      });


   }

   /**
    * Does nothing unless the module is Running. freeExport is called for each export on the
    * module's own executor while the container thread waits for it.
    */
   private void takeDown( ImplDeclaredService service, boolean requestForRemoval ) {
      log( "stopping {}", service.getDebugName() );
      if( service.mStatus == ServiceStatus.Running ){
         try{
            Task.create( service.getExecutor(), ()-> {
               service.mStatus = ServiceStatus.Stopping;
               for( DeclarationExport e : service.getByType( DeclarationExport.class ) ){
                  e.freeExport();
               }
               return Result.none();
            } ).await();
            // A plain stop keeps the executor alive so a later start can submit to it again; only
            // removal shuts it.
            if( requestForRemoval )service.getExecutor().shutdown();
         }finally{
            // The finally block runs whether or not the await throws, so a module that got this
            // far ends Stopped, flagged destroyed and reported. getTrackings creates the record
            // lazily, even while tracking is off.
            service.getTrackings().setModuleDestroyed( true );
            service.mStatus = ServiceStatus.Stopped;
            onStatusChanged( service );
         }
      }
   }

   @Override public void clear(){
      // Iterating mServices is possible because removeInternal only queues. When a tree removal
      // takes out a module whose own removal is still queued, that later task finds it missing and
      // logs it as unknown.
      later( ()-> {
         for( ImplDeclaredService s : mServices ){
            removeInternal( s, true );
         }
      } );
   }

   /**
    * Starts every module whose exports are assignable to the type; each start queues its own task.
    * A type that no module exports is only logged.
    */
   @Override public void start( Class<?> requiredType ) { /**start all*/
      later(  ()->{
         boolean found = false;
         for( ImplDeclaredService service : mServices ){
            if( service.exports( requiredType ) ){ found = true; start(service); }
         }
         if( found )return;
         notifyServiceUnknown( requiredType );
      }  );
   }

   /**
    * Gives every event declaration of every registered module one call per export type of the
    * changed module, and the changed module's own events are included. Consumed stops all further
    * delivery and is returned at once; otherwise the result is Processed if any call returned
    * Processed. A module with no exports produces no calls and yields Ignored.
    */
   private DeclarationScanner.EventAction   onStatusChanged( ImplDeclaredService changedService ) {
      boolean handled = false;

      for( ImplDeclaredService otherService : mServices ){
         for( DeclarationEvent e : otherService.getByType( DeclarationEvent.class ) ){
            for( DeclarationExport ex : changedService.getByType( DeclarationExport.class ) ){
               EventAction a = e.onStatusChanged( changedService, ex.getDeclaredType(), otherService );

               switch( a ){
                  case Consumed : return a;
                  case Ignored: break;
                  case Processed: handled = true; break;
                  default: throw new Panic("not implemented " + a );
               }
            }
         }
      }
      return handled ? EventAction.Processed : EventAction.Ignored;
   }

   /**
    * The reverse of onStatusChanged: only the target's event declarations are called, once for
    * each export of each registered module. For example, a module A exporting X and Y gives the
    * calls (A, X, target) and (A, Y, target).
    */
   private DeclarationScanner.EventAction replayStatusChangedTo( ImplDeclaredService target ){
      boolean handled = false;
      for( DeclarationEvent e : target.getByType( DeclarationEvent.class ) ){
         for( ImplDeclaredService otherService : mServices ){
            for( DeclarationExport ex : otherService.getByType( DeclarationExport.class ) ){
               EventAction a = e.onStatusChanged( otherService, ex.getDeclaredType(), target );

               switch( a ){
                  case Consumed : return a;
                  case Ignored: break;
                  case Processed: handled = true; break;
                  default: throw new Panic("not implemented " + a );
               }
            }
         }
      }
      return handled ? EventAction.Processed : EventAction.Ignored;
   }


   @Override public void start( DeclaredModule declaredModule ) {

      // declare and start both go through later, so the lookup here runs after any declare task
      // queued before it. A module whose init failed is never registered and ends up reported as
      // unknown.
      later( ()->{
         for( ImplDeclaredService service : mServices ){
            if( service == declaredModule ){
               switch( service.mStatus ){
                  case Running: case Starting : return;
                  case Stopping : {
                     service.submitIntoExecutor( ()->start(declaredModule) );
                     return;
                  }
                  case Stopped:
                  case Failed:   break;
                  default:throw new InternalError( "implement me " + service.mStatus );
               }

               // Written inside a module task when that module fails, so the outer catch can tell
               // a failure of the service itself, already reported, from a failure of one of its
               // dependencies.
               var badOne = new RefObject<ImplDeclaredService>();
               try{
                  log( service.getDebugName() );
                  List<ImplDeclaredService> all = new LinkedList<>();
                  // Yields a post-order list with the root last. For example, if S requires A and
                  // A requires B, the list is [B, A, S]. Unresolvable, ambiguous or cyclic
                  // dependencies throw here, before any module is touched.
                  buildDependencyList( service, 0, all );
                  log("creating tree...");
                  for( ImplDeclaredService s : all ){
                     // Each entry is created on its own executor and awaited before the next one.
                     // This guarantees that every dependency is Running by the time inject
                     // searches for it.
                     Result<?, AsyncErr> async = Task.create(  s.getExecutor(), ()->{



                        try{
                           log( "checking dependency {}", s.getDebugName() );
                           // An already running dependency is shared as it is and never created
                           // again.
                           if( s.mStatus == ServiceStatus.Running ){
                              log( "   ok" );
                              return Result.<Object, AsyncErr>ok( s );
                           }else if( s.mStatus == ServiceStatus.Stopped ||
                                      s.mStatus == ServiceStatus.Failed ){
                              log( "   starting... {}", s );
                              // Starting is visible to other threads during inject and create.
                              // onStatusChanged then runs on this module's executor while the
                              // container thread is blocked in await.
                              s.mStatus = ServiceStatus.Starting;
                              inject( s, all );
                              create( s );

                              s.mStatus = ServiceStatus.Running;
                              log( "   ok" );
                              onStatusChanged(s);
                              return Result.<Object, AsyncErr>ok( s );
                           }else{
                              throw new IllegalStateException( "TODO fix me " + s.mStatus + "(" + s.getDebugName() + ")" );
                           }
                        }catch( Throwable e ){
                           log( "failed to create {}", s );
                           e.printStackTrace();
                           badOne.set( s );
                           s.mStatus = ServiceStatus.Failed;
                           AsyncErr err = new AsyncErr( AsyncErr.AsyncErrType.Failed, e );
                           var asyncErr = s.addError( err, false );
                           if( onStatusChanged( s ) == EventAction.Ignored ){
                              notifyLifecycleErr( ServiceNotificationType.ServiceStartFailed, s, e );
                           }else{asyncErr.setHandled( true );}
                           return Result.<Object, AsyncErr>err( err );
                        }
                     } ).await();

                     // The first failing entry stops the loop, and the entries after it are not
                     // attempted. The exception is thrown even when the failing entry is the
                     // service itself; the catch below sorts out which case it is.
                     if( async.hasErr() ){
                        throw new DependencyFailedToInitialze( "cannot create: " + service.getDebugName() + " because a dependency cannot be created: " + badOne.get(), async.getErr().asException() );
                     }
                  }

                  // The root is the last entry of the list, so its own task has already set
                  // Running; this line sets the same value again.
                  service.mStatus = ServiceStatus.Running;

               }catch( Throwable e ){
                  // addError inserts at the front, so index 0 is the dependency's newest error;
                  // the root's follow-up error inherits whether that failure was handled. If the
                  // list could not be built and badOne is still empty, the value is false.
                  boolean isHandled = badOne.get() != null && badOne.get().getErrors().size() > 0 ?
                                      badOne.get().getErrors().get( 0 ).isHandled() : false;

                  // When the service itself failed, its error was already recorded inside its
                  // task. Otherwise, whether a dependency failed or building the list threw, the
                  // root becomes Failed with an error of its own.
                  if( badOne.get() != service ){

                     service.mStatus = ServiceStatus.Failed;
                     var asyncErr = service.addError( new AsyncErr( AsyncErr.AsyncErrType.Failed, e ), isHandled );
                     if( onStatusChanged(service) == EventAction.Ignored ){
                        notifyLifecycleErr( ServiceNotificationType.ServiceStartFailed, service, e );
                     }else{
                        asyncErr.setHandled( true );
                     }
                  }

               }

               return;
            }
         }
         notifyServiceUnknown( declaredModule );

      });
   }

   /**
    * Magic types are filled first and remembered, so the two passes that follow skip them.
    * Requires and wants are then resolved from the first Running module in this start's dependency
    * list, in list order, whose exports are assignable to the declared type.
    */
   private void inject( ImplDeclaredService s, List<ImplDeclaredService> all ){

      ArrayList<Object> handled = new ArrayList<>();
      /**inject the magic dependencies: container, context and executor*/
      for( DeclarationRequire d : s.getByType( DeclarationRequire.class ) ){
         if( isMagicDependency( d.getDeclaredType() ) ){
            Object o = insertMagic( s, d );
            if( mTracking )s.getTrackings().getImported().add( new TrackedReference( o ) );
            handled.add( d );
         }
      }
      for( DeclarationWant w : s.getByType( DeclarationWant.class ) ){
         if( isMagicDependency( w.getDeclaredType() ) ){
            Object o = insertMagic( s, w );
            if( mTracking )s.getTrackings().getImported().add( new TrackedReference( o ) );
            handled.add( w );
         }
      }

      for( DeclarationRequire d : s.getByType( DeclarationRequire.class ) ){
         if( handled.contains( d ) )continue;

         boolean requiredResolved = false;
         for( ImplDeclaredService o : all ){
            if( o.getStatus() != ServiceStatus.Running )continue;

            if( o.exports( d.getDeclaredType() ) ){
               Object o1 = o.getExportedInstance( d.getDeclaredType() );

               if( mTracking )s.getTrackings().getImported().add( new TrackedReference( o1 ) );
               d.setValue( o1 );
               requiredResolved = true;
               break;
            }
         }
         // Thrown inside the module task, where the catch turns it into a Failed status for this
         // module.
         if( requiredResolved == false )throw  new InternalError( "no running module exports " + d );
      }

      for( DeclarationWant w : s.getByType( DeclarationWant.class ) ){
         if( handled.contains( w ) )continue;

         boolean wantResolved = false;
         for( ImplDeclaredService o : all ){
            if( o.getStatus() == ServiceStatus.Running ){
               if( o.exports( w.getDeclaredType() ) ){
                  Object o1 = o.getExportedInstance( w.getDeclaredType() );

                  if( mTracking )s.getTrackings().getImported().add( new TrackedReference( o1 ) );
                  w.setValue( Optional.some( o1 ) );
                  wantResolved = true;
                  break;
               }
            }
         }
         // A missing provider is not an error for a want; it receives an empty Optional.
         if( wantResolved == false ) w.setValue( Optional.none() );
      }
   }

   /**
    * Exports are created in declaration order, then run-once declarations execute. The first
    * exception skips everything after it and propagates to the start task, which marks the module
    * Failed.
    */
   private void create( ImplDeclaredService s ) throws Throwable{
      for( DeclarationExport i : s.getByType( DeclarationExport.class ) ){
         i.createExport();
         if( mTracking )s.getTrackings().getExported().add( new TrackedReference( i.getExport() ) );
      }

      for( DeclarationRunOnce runOnce : s.getByType( DeclarationRunOnce.class ) ){
         runOnce.execute();
         if( mTracking )s.getTrackings().getRunOnce().add( new TrackedReference( runOnce.getRunner() ) );
      }
   }

   /**
    * Compared with ==, so only these exact three types count; subtypes go through normal
    * resolution.
    */
   private boolean isMagicDependency( Class<?> c ){
      return c == ServiceContext.class ||
         c == ServiceContainer.class ||
         c == Executor.class;
   }

   /**
    * Returns the injected object so the caller can track it. The container is this container, and
    * the executor is the module's own executor, not the container executor.
    */
   private Object insertMagic( ImplDeclaredService source, DeclarationRequire require ) {
      if( require.getDeclaredType() == ServiceContainer.class ){
         require.setValue( source.getContainer() );
         return source.getContainer();
      }else if( require.getDeclaredType() == ServiceContext.class ){
         require.setValue( source.getContext() );
         return source.getContext();
      }else if( require.getDeclaredType() == Executor.class ){
         require.setValue( source.getExecutor() );
         return source.getExecutor();
      }else{
         // The callers check isMagicDependency first, so only an unlisted type would reach this
         // branch.
         throw new InternalError();
      }
   }

   private Object insertMagic( ImplDeclaredService source, DeclarationWant want) {
      if( want.getDeclaredType() == ServiceContainer.class ){
         want.setValue( Optional.some( source.getContainer() ) );
         return source.getContainer();
      }else if( want.getDeclaredType() == ServiceContext.class ){
         want.setValue( Optional.some( source.getContext() ) );
         return source.getContext();
      }else if( want.getDeclaredType() == Executor.class ){
         want.setValue( Optional.some( source.getExecutor() ) );
         return source.getExecutor();
      }else{
         throw new InternalError();
      }
   }

   /**
    * A require without a provider throws DependencyNotResolvable, while wants and after
    * declarations without a provider are skipped. Magic types never count as dependencies.
    * Providers are looked up among every registered module whatever its status, and two candidates
    * make getUniqueServiceForExport throw.
    */
   List<ImplDeclaredService> getDirectDependencies( ImplDeclaredService root) throws NotUniqueException, DependencyNotResolvable, DependencyCycleDetected{
      List<ImplDeclaredService> all = new ArrayList<>();

      for( DeclarationRequire require : root.getByType( DeclarationRequire.class ) ){

         if( isMagicDependency( require.getDeclaredType() ) )continue;
         ImplDeclaredService s = getUniqueServiceForExport( require.getDeclaredType() );
         if( s == null )throw new DependencyNotResolvable( require.getDeclaredType() + " is not defined [" + root.getDebugName() + "]" );
         all.add( s );
      }

      for( DeclarationWant want : root.getByType( DeclarationWant.class ) ){
         if( isMagicDependency( want.getDeclaredType() ) )continue;
         ImplDeclaredService s = getUniqueServiceForExport( want.getDeclaredType() );
         if( s == null )continue;
         all.add( s );
      }

      for( DeclarationAfter qdep : root.getByType( DeclarationAfter.class ) ){
         if( isMagicDependency( qdep.getWannaBeAfter() ) )continue;
         ImplDeclaredService s = getUniqueServiceForExport( qdep.getWannaBeAfter() );

         if( s == null )continue;
         all.add( s );
      }

      for( ImplDeclaredService dep : all ){
         // Only direct self-dependency is caught here; longer cycles are left to the depth limit
         // in buildDependencyList.
         if( dep == root )throw new DependencyCycleDetected( dep.getDebugName() + " depends on itself" );
      }

      /**remove dupes, first occurence wins...*/
      for( int i = 0; i < all.size(); i++ ){
         // For each position, drops at most one later identical entry, so [A, B, A] becomes [A, B]
         // and the first occurrence keeps its place.
         for( int j = i + 1; j < all.size(); j++ ){
            if( all.get(i) == all.get(j) ){
               all.remove( j );
               break;
            }
         }
      }

      return all;
   }

   void buildDependencyList( ImplDeclaredService root, int recursionStep, List<ImplDeclaredService> into ) throws NotUniqueException, DependencyNotResolvable, DependencyCycleDetected{
      // A module is added to the list only after its dependencies, so an indirect cycle such as A
      // to B to A is never found in the list; it recurses until step 21 and throws. A chain of
      // distinct modules deeper than 21 levels throws the same way.
      if( recursionStep > 20 ){
         throw new DependencyCycleDetected("is this computable or halte-problem?" );
      }

      /**dupe removal, first occurrence wins**/
      for( ImplDeclaredService o : into ){
         // A module already placed is skipped together with its subtree, so a shared dependency
         // appears once, at its first position.
         if( o == root )return;
      }


      // Two spaces per recursion level, built only when debug output is on.
      final String debugIndent;
      if( ServiceContainer.FeaturesContainer.Debug.isActive() ){
         StringBuilder sb = new StringBuilder();
         for(int i = 0; i < recursionStep; i++  ){
            sb.append( ' ' ).append( ' ');
         }
         debugIndent = sb.toString();
      }else{
         debugIndent = null;
      }


      for( ImplDeclaredService direct : getDirectDependencies( root) ){
         if( ServiceContainer.FeaturesContainer.Debug.isActive() )log( "{}+{}", debugIndent, direct.getDebugName() );
         buildDependencyList( direct, 1 + recursionStep, into );
      }
      into.add( root );

   }

   /**
    * Collects modules, other than service itself, that have an import declaration whose type
    * service exports. MayImport takes every such importer. HasInstance takes only running
    * importers whose imported value is identical to one of service's current exports.
    * MayImportIncludingTransitive also adds the importers of each importer, recursively, without
    * duplicates.
    */
   List<ImplDeclaredService> getChildren( ImplDeclaredService service, ChildMode mode ){
      ArrayList<ImplDeclaredService> childs = new ArrayList<>();

      services:
      for( ImplDeclaredService i : mServices ){
         if( i == service )continue;
         for( DeclarationImport imported : i.getByType( DeclarationImport.class ) ){
            if( service.exports( imported.getDeclaredType() ) ){
               /**i imports something which is exported by service**/
               switch( mode ){
                  case MayImport:
                     childs.add( i );
                     break;
                  case HasInstance:{
                     if( i.mStatus == ServiceStatus.Running ){

                        for( DeclarationExport export : service.getByType( DeclarationExport.class ) ){
                           if( imported.getImportedValue() == export.getExport() ){
                              childs.add( i );
                              continue services;
                           }
                        }

                     }
                     // No identical instance was found in this import, so the next import
                     // declaration of the same module is checked.
                     continue;
                  }
                  case MayImportIncludingTransitive:
                     /**avoid dupe*/
                     if( childs.contains( i ) == false )childs.add( i );

                     /**now recursive*/
                     for( ImplDeclaredService translative : getChildren( i, mode ) ){
                        if( childs.contains( translative ) )continue;
                        childs.add( translative );
                     }
                     break;
                  default: throw new InternalError();
               }
               // Once one import matched, the rest of this module's imports are not checked, so a
               // module is added at most once per match.
               break;
            }
         }
      }
      return childs;
   }

   /**
    * Returns null when nothing exports the type, and throws as soon as a second module matches.
    * Matching is by assignability, so a broad type such as Object can easily be ambiguous.
    */
   ImplDeclaredService getUniqueServiceForExport( Class<?> exportedType ) throws NotUniqueException{
      ImplDeclaredService last = null;
      for( ImplDeclaredService o : mServices ){

         if( o.exports(exportedType) ){
            if( last != null )throw new NotUniqueException( exportedType + " is ambiguous: " + last.getDebugName() + " vs " + o.getDebugName() );
            last = o;
         }

      }
      return last;
   }

   @Override public boolean isDeclared( Class<?> type ){
      return false;
   }

   @Override public void proxy( Class<?> exportedType ){

   }

   /**
    * Accepts the same kinds of argument as remove, but modules stay registered and keep their
    * executors, so they can be started again.
    */
   @Override public void stop( Object object ){
      if( object == null )return;

      if( object.getClass() == Class.class ){
         /**Stop by Class**/
         later(  ()->{
            for( ImplDeclaredService service : mServices ){
               if( service.exports( (Class<?>)object ) ){
                  stopInternal( service );
               }
            }
         }  );
      }else if( object instanceof DeclaredModule){
         stopInternal((DeclaredModule)object );

      }else if( object instanceof ServiceDSL.Module){
         /**Stop by Raw/Module**/
         later(  ()->{
            for( ImplDeclaredService service : mServices ){
               if( service.getModule() == object )stopInternal( service );
            }
         }  );

      }else{
         /**Stop by Instance/Compare**/
         later(  ()->{
            for( ImplDeclaredService service : mServices ){
               if( service.getStatus() == ServiceStatus.Running ){
                  for( DeclarationExport e : service.getByType( DeclarationExport.class ) ){
                     if( e.getExport() == object ){
                        stopInternal( service );
                        return;
                     }
                  }
               }

            }
         }  );
      }
   }

   /**
    * The unchecked cast assumes a module of this container. Stopped and Failed entries are left as
    * they are, while running importers are stopped before the target.
    */
   private void stopInternal( DeclaredModule object ){
      later( ()->{

         if( mServices.indexOf( object ) == -1 ){
            notifyServiceUnknown( object );
            return;
         }

         try{
            /**first stop all..**/
            List<ImplDeclaredService> all = getChildren( (ImplDeclaredService)object, ChildMode.MayImportIncludingTransitive );


            all.add( (ImplDeclaredService)object );
            for( ImplDeclaredService s : all ){

               switch( s.mStatus ){
                  case Running :{
                     takeDown( s, false );
                     break; }
                  case Stopped :{ break;}
                  case Failed : {break;}
                  case Starting : {
                     throw  new InternalError( "starting a module blocks this thread, this state cannot be reached" );
                  }
                  case Stopping : {
                     throw  new InternalError( "starting a module blocks this thread, this state cannot be reached" );
                  }
                  default: throw new InternalError( "implement me " + s.mStatus );
               }
            }

         }catch( Throwable e ){
            notifyLifecycleErr(ServiceNotificationType.ServiceStopFailed, (ImplDeclaredService)object, e );
         }
      });

   }

   static String asString( StackTraceElement e ){
      // Renders a frame as, for example, "app.Main.run(Main.java:42)".
      return e.getClassName() + "." + e.getMethodName() + "(" + e.getFileName() + ":" + e.getLineNumber() + ")";
   }

   private enum ServiceErrType{
      ServiceNotAvailable
   }

   private static class ServiceErr extends Err<ServiceErrType>{

      public ServiceErr( ServiceErrType type, String message ){
         super( type, message );
      }

   }
   /**
    * Sends every registered module to every receiver, not only the one that changed.
    */
   private void fireStatus(){
      later( ()->{
         for( ImplDeclaredService s: mServices ) {
            for( ModuleStatusReceiver r : mStatusReceivers ) {
               r.onModuleStatusChanged(s);
            }
         }
      } );
   }

   /**
    * The new receiver immediately gets the current state of every module, on the container thread.
    */
   @Override public void registerModuleStatusReceiver( ModuleStatusReceiver r ){
      later( ()->{
         mStatusReceivers.add( r );
         for( ImplDeclaredService s : mServices ){
            r.onModuleStatusChanged( s );
         }
      } );
   }

   @Override public void unregisterModuleStatusReceiver( ModuleStatusReceiver r ){
      later( ()-> {
         mStatusReceivers.remove( r );
      } );
   }

   /**
    * Selects how getChildren decides which importers count as children of a module.
    */
   enum ChildMode{ MayImportIncludingTransitive, MayImport, HasInstance }

   public enum ServiceNotificationType{
      ServiceUpdated,
      ServiceAdded,
      ServiceRemoved,
      ServiceStartFailed,
      ServiceStopFailed,
      ServiceAddingIgnored,
      ServiceUnkown
   }

   public static class NotUniqueException extends Exception{

      public NotUniqueException( String message ){
         super( message );
      }

   }

   public static class DependencyFailedToInitialze extends  Exception{
      public DependencyFailedToInitialze( String message ){ super( message ); }
      public DependencyFailedToInitialze( String message, Throwable cause ){ super( message, cause ); }
   }

   static class NullExportNotAllowedException extends Exception{
      public NullExportNotAllowedException( String message ){ super( message ); }
   }

   public static class DependencyNotResolvable extends Exception{

      public DependencyNotResolvable( String message ){ super( message ); }
   }


   public static class DependencyCycleDetected extends Exception{

      public DependencyCycleDetected( String message ){ super( message ); }
   }

   /**
    * Wraps one declared module, holding its scanned declarations, its own executor, its errors and
    * its tracking record.
    */
   class ImplDeclaredService implements DeclaredModule{

      /**
       * Volatile because it is written on module executor threads and read from the container
       * thread and from callers.
       */
      volatile ServiceStatus mStatus       ;
      /**
       * Null until init runs scan; getByType requires scan to have run, and only getName checks
       * for null.
       */
      private  List<Declaration> mDeclarations;

      private final ServiceDSL.Module mModule;
      private final StackTraceElement mDeclaredAt;
      private final ImplServiceContext mContext;
      private final List<ModuleError> mErrors;
      private       ExecutorService  mExecutor;
      private       ModuleTrackings  mTrackings;

      ImplDeclaredService( ServiceDSL.Module service ){
         mModule = service;
         mErrors = new LinkedList<>();
         ServiceDSL.DeclarationOffset offsetAnnotation = Reflection.getAnnotation( service.getClass(), ServiceDSL.DeclarationOffset.class );

         int offset = offsetAnnotation == null ? 0 : offsetAnnotation.value();

         // Takes a fixed depth of the current stack, moved further up by the module class's
         // DeclarationOffset value (default 0). If the stack is shallower than that index, the
         // constructor throws ArrayIndexOutOfBoundsException.
         mDeclaredAt = Thread.currentThread().getStackTrace()[5 + offset];
         mContext = new ImplServiceContext(this);
         mStatus = ServiceStatus.Stopped;
      }
      /**
       * Created lazily on first use, whether or not tracking is on.
       */
      public ModuleTrackings getTrackings(){
         if( mTrackings == null ){
            mTrackings = new ModuleTrackings( getDeclaredAt(), mModule );
         }
         return mTrackings;
      }

      @Override public void clearErrors(){
         // The clear is queued so it runs in order with start and stop tasks. It moves a Failed
         // module back to Stopped and drops all its errors.
         later( ()->clearErrorNow() );

      }

      private void clearErrorNow(){
         if( mStatus == ServiceStatus.Failed )mStatus = ServiceStatus.Stopped;
         mErrors.clear();
      }

      @Override public String toString(){
         return getDebugName();
      }

      @Override public List<Class<?>> getExportedTypes() {
         ArrayList<Class<?>> exportedTypes = new ArrayList<Class<?>>();
         for( DeclarationExport de : getByType( DeclarationExport.class ) ){
            exportedTypes.add( de.getDeclaredType() );
         }
         return exportedTypes;
      }

      @Override public ServiceStatus getStatus(){ return mStatus; }
      @Override public StackTraceElement getDeclaredAt() { return mDeclaredAt; }

      @Override public Object getModule(){ return mModule; }
      @Override public ServiceContainer getContainer() { return ImplServiceContainer.this; }
      @Override public ServiceContext getContext() { return mContext; }
      List<Declaration> getDeclarations() { return mDeclarations; }
      /**
       * Produces text such as "[Foo:Bar] <- app.Main.run(Main.java:42)" for logs and exception
       * messages.
       */
      private String getDebugName(){ return "[" + getName() + "] <- " + asString( mDeclaredAt ); }

      private void scan(){
         ImplDeclarationScanner scanner = new ImplDeclarationScanner(this);
         mDeclarations = scanner.scan( mModule );
      }

      @Override public boolean exportsType( Class<?> type ){
         return exports( type );
      }

      /**
       * True when some export's declared type is the given type or a subtype of it;
       * exports(Object.class) is true for any module with at least one export.
       */
      boolean exports( Class<?> type ){
         for( DeclarationExport export : getByType( DeclarationExport.class ) ){
            if( type.isAssignableFrom( export.getDeclaredType() ) ){
               return true;
            }
         }
         return false;
      }

      /**
       * Returns the instance of the first matching export in declaration order, which is null
       * until createExport has run.
       */
      Object getExportedInstance( Class<?> type ){
         for( DeclarationExport export : getByType( DeclarationExport.class ) ){
            if( type.isAssignableFrom( export.getDeclaredType() ) ){
               return export.getExport();
            }
         }

         throw new InternalError( "no such type is exported " + type + " by " + getDebugName() );
      }
      /**
       * Throws until init has created the executor.
       */
      public  ExecutorService getExecutor(){ if( mExecutor== null )throw new IllegalStateException();return mExecutor; }

      /**
       * Scans first, because both the executor declaration and the pool name come from the
       * declarations. A declared executor is wrapped by Exec.unstoppable; otherwise the module
       * gets its own one-thread pool named after it.
       */
      void init() throws IllegalAccessException{
         scan();

         Optional<DeclarationExecutor> eMaybe = getFirstByType( DeclarationExecutor.class );
         if( eMaybe.isPresent() ){
            mExecutor = Exec.unstoppable( eMaybe.get().getExecutor() );
         }else{
            mExecutor = Exec.newFixedThreadPool( 1, getName(), 5 );
         }
      }
      void destroy(){
         mExecutor.shutdown();
      }

      /**
       * Joins the simple names of the exported types, then the run-once runners, with ':', for
       * example "Foo:Bar". The trailing separator is dropped, and the result is empty before scan
       * or when nothing is declared.
       */
      String getName(){
         StringBuilder sb = new StringBuilder();
         if( mDeclarations == null )return sb.toString();
         for( DeclarationExport export : getByType( DeclarationExport.class ) ){
            sb.append( export.getDeclaredType().getSimpleName() ).append( ':' );
         }
         for( DeclarationRunOnce runOnce : getByType( DeclarationRunOnce.class ) ){
            sb.append( runOnce.getRunner() ).append( ':' );
         }

         if( sb.length() > 0 )sb.deleteCharAt( sb.length()-1 );
         return sb.toString();
      }
      <T> List<T> getByType( Class<T> typ ){
         ArrayList<T> affected = new ArrayList<T>();
         for( Declaration d : mDeclarations ){
            if( typ.isAssignableFrom( d.getClass() ) )affected.add( (T)d );
         }
         return affected;
      }
      <T> Optional<T> getFirstByType( Class<T> typ ){
         List<T> affected = getByType( typ );
         return affected.size() > 0 ? Optional.some( affected.get( 0 ) ) : Optional.none();
      }

      private boolean submitIntoExecutor( Runnable r ){
         return false;
      }

      @Override public void start(){ ImplServiceContainer.this.start( this ); }
      @Override public void stop(){ ImplServiceContainer.this.stop( this ); }
      @Override public void remove(){ ImplServiceContainer.this.remove( this ); }


      /**
       * The copy is taken under the lock, newest error first, because addError inserts at the
       * front.
       */
      @Override public List<ModuleError> getErrors(){
         synchronized( mErrors ){
            return new ArrayList<ModuleError>(mErrors );
         }

      }

      /**
       * Inserting at index 0 keeps the newest error first, which start relies on when it reads
       * get(0).
       */
      ModuleError addError(Err<?> err, boolean handled ){
         ModuleError merr = new ModuleError(err);
         merr.setHandled( handled );
         synchronized( mErrors ){
            mErrors.add( 0, merr );
            return merr;
         }
      }

      private void shutdown(){

      }

   }

   /**
    * Gives a module access to its own entry and lets it record extra tracked objects.
    */
   private class ImplServiceContext implements ServiceContext{
      private final ImplDeclaredService mService;

      ImplServiceContext( ImplDeclaredService service ){
         mService = service;
      }

      /**
       * Returns the argument unchanged so it can wrap an expression inline; it is recorded only
       * while container tracking is on.
       */
      @Override public <T> T track( T o ){
         if( mTracking )mService.getTrackings().getTracked().add( new TrackedReference(o ) );
         return o;
      }
      @Override public DeclaredModule getModule(){ return mService; }
   }

}
