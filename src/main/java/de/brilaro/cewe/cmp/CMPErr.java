/*
 * Error value for the CMP service, typed by CMPErrType; the constructors only forward to Err. map
 * turns a CMPException subclass into a CMPErr, and wrap turns a CMPErr into a data-source DSErr.
 * Every DSErr that wrap produces is tagged with the data source id "cwcloud".
 */
package de.brilaro.cewe.cmp;

import de.brilaro.cewe.cmp.exceptions.ApiDeactivatedException;
import de.brilaro.cewe.cmp.exceptions.CMPException;
import de.brilaro.cewe.cmp.exceptions.NetworkException;
import de.brilaro.cewe.cmp.exceptions.ObjectNotFoundException;
import de.brilaro.cewe.cmp.exceptions.PermissionDeniedException;
import de.brilaro.cewe.cmp.exceptions.ServiceUnavailiableException;
import de.brilaro.cewe.cmp.exceptions.SessionRestrictedException;

import java.util.concurrent.TimeUnit;

import std.Err;
import std.Panic;
import std.datasource.DSErr;

public class CMPErr extends Err<CMPErrType>
{

   public CMPErr(CMPErrType errType, String message)
   {
      super(errType, message);
   }

   public CMPErr(CMPErrType errType)
   {
      super(errType);
   }

   public CMPErr(CMPErrType errType, Throwable cause)
   {
      super(errType, cause);
   }

   public CMPErr(CMPErrType errType, String message, Throwable cause)
   {
      super(errType, message, cause);
   }

   public CMPErr(CMPErrType errType, Err<?> cause)
   {
      super(errType, cause);
   }

   public CMPErr(CMPErrType errType, String message, Err<?> cause)
   {
      super(errType, message, cause);
   }

   /**
    * Picks the error type from the exception's class; null or any unlisted subclass reaches the
    * else branch and throws Panic.
    */
   public static CMPErr map(CMPException e)
   {
      CMPErrType type = null;
      if (e instanceof ApiDeactivatedException)
      {
         type = CMPErrType.ApiDeactivated;
      }
      else if (e instanceof NetworkException)
      {
         // A network exception caused by an ErrException that carries a CMPErr returns that CMPErr
         // as is, so its own type (e.g. TooManyRequests) survives. The self-cause check stops an
         // exception that names itself as its cause from being treated as wrapped.
         if (e.getCause() != null && e.getCause() != e)
         {
            if (e.getCause() instanceof Err.ErrException)
            {
               if (((Err.ErrException)e.getCause()).getErrCause() instanceof CMPErr)
               {
                  return ((CMPErr)((Err.ErrException)e.getCause()).getErrCause());
               }
            }
         }
         type = CMPErrType.Network;
      }
      else if (e instanceof ObjectNotFoundException)
      {
         type = CMPErrType.ObjectNotFound;
      }
      else if (e instanceof PermissionDeniedException)
      {
         type = CMPErrType.PermissionDenied;
      }
      else if (e instanceof ServiceUnavailiableException)
      {
         type = CMPErrType.ServiceUnavailable;
      }
      else if (e instanceof SessionRestrictedException)
      {
         type = CMPErrType.SessionRestricted;
      }
      else
      {
         throw new Panic("this should not happen");
      }
      // The original exception is kept as the cause.
      return new CMPErr(type, e);
   }

   public static DSErr wrap(CMPErr err)
   {
      DSErr.DSErrType ds;
      DSErr res;
      switch (err.getType())
      {
         case ApiDeactivated:
            ds = DSErr.DSErrType.UnsupportedProtocolVersion;
            break;
         case ApiConflict:
            ds = DSErr.DSErrType.ProtocolError;
            break;
         case ServiceUnavailable:
            // ServiceUnavailable becomes a down error built from the exception form and returns
            // early, bypassing the common construction below.
            res = DSErr.downErr(err.asException());
            res.setDataSourceId("cwcloud");
            return res;
         case Network:
            ds = DSErr.DSErrType.ChannelError;
            break;
         case ObjectNotFound:
            ds = DSErr.DSErrType.ResourceNotFound;
            break;
         case PermissionDenied:
            ds = DSErr.DSErrType.PermissionDenied;
            break;
         case SessionRestricted:
            ds = DSErr.DSErrType.AccountExpired;
            break;
         case TooManyRequests:
            // Rate limiting becomes a ServiceUnavailable DSErr carrying a throttle of 5 minutes.
            res = new DSErr(DSErr.DSErrType.ServiceUnavailable, DSErr.DSDownErr
                  .createThrottle(null, 5L, TimeUnit.MINUTES, err.asException()));
            res.setDataSourceId("cwcloud");
            return res;
         // Forbidden, the lock, storage and account types and any other unlisted type also fall to
         // ProtocolError.
         case MissingOrIncorrectRequestParameter:
         default:
            ds = DSErr.DSErrType.ProtocolError;
            break;
      }

      // The CMPErr itself is kept as the cause.
      res = new DSErr(ds, err);
      res.setDataSourceId("cwcloud");
      return res;
   }
}
