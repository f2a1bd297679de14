/*
 * Kinds of CMP errors carried by CMPErr; map assigns six of them directly, and wrap maps each to a
 * DSErr type, sending unlisted ones to ProtocolError.
 */
package de.brilaro.cewe.cmp;

public enum CMPErrType
{
   ApiConflict,
   ApiDeactivated,
   Network,
   ObjectNotFound,
   PermissionDenied,
   Forbidden,
   ServiceUnavailable,
   SessionRestricted,
   TooManyRequests,
   ProjectNotLocked,
   InvalidLock,
   LockRequired,
   StorageExceeded,
   LoginNotConfirmed,
   PasswordTooWeak,
   LoginAlreadyTaken,
   NicknameAlreadyTaken,
   EmailInvalid, MissingOrIncorrectRequestParameter
}
