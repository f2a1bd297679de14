/*
 * Exposes a CMP project's files as path resources and implements a reentrant lock on the project.
 * Listing turns each project file into a Resource; reading and writing stream file contents
 * through caller callbacks. CMP error types are mapped to exceptions: ObjectNotFound to
 * ResourceNotFoundException, PermissionDenied or Forbidden to PermissionException, and anything
 * else to IOException. Locking shares lockId, lockCounter and the project reference, which lock
 * replaces with the project returned by the server, and unlock relies on that state.
 */
package de.brilaro.wiz;

import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PermissionException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.exception.ResourceNotFoundException;
import com.brilaro.wiz.remote.Lockable;
import com.brilaro.wiz.remote.PathResourceAdapter;

import de.brilaro.cewe.cmp.CMPErr;
import de.brilaro.cewe.cmp.CMPErrType;
import de.brilaro.cewe.cmp.Project;
import de.brilaro.cewe.cmp.ProjectFile;
import de.brilaro.cewe.cmp.Session;
import de.brilaro.core.lang.RefObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import std.ExceptionalFunction;
import std.Result;

public class CMPRemoteRepositoryAdapter implements PathResourceAdapter, Lockable {
    /**
     * Null while this adapter holds no lock; set only by a forced lock from the project's lock id.
     */
    private String lockId;
    private Project project;
    private  final Session session;
    // counts nested lock calls made while the lock is already held
    private AtomicInteger lockCounter;

    CMPRemoteRepositoryAdapter(Session session, Project project) {
        this.project = project;
        this.session = session;
        lockCounter = new AtomicInteger(0);
    }

    @Override
    public List<Resource> getResources() throws IOException, LockException, PermissionException {
        Result<List<ProjectFile>,CMPErr> files = project.getFiles();
        if (files.hasErr()){
            // A listing failure is reported as PullException wrapping the CMP error, not as a
            // plain IOException.
            throw new PullException("failed to list remote project files "+project.getId(),files.getErr().asException());
        }
        List<Resource> result = new ArrayList<>();

        for (ProjectFile f:files.get()){
            // Each remote file becomes a Resource parsed from its name and size.
            result.add(Resource.parse(f.getName(),f.getFileSize()));
        }

        return result;
    }


    @Override
    public <R> R read(String s, ExceptionalFunction<R, InputStream, IOException> aCallable) throws IOException, ResourceNotFoundException, LockException, PermissionException {
        // The callback's value is wrapped in Ok so the result carries R back out.
        Result<R,CMPErr> res = project.getFileByName(s,inputStream -> Result.ok(aCallable.apply(inputStream)));
        if (res.isOk()){
            return res.get();
        }else if (res.hasErr()){
            if (res.getErr().getType()==CMPErrType.ObjectNotFound){
                throw new ResourceNotFoundException(res.toString());
            }else if (res.getErr().getType()==CMPErrType.PermissionDenied || res.getErr().getType()==CMPErrType.Forbidden){
                throw new PermissionException(res.toString());
            }
        }
        // Reached for errors of any other type, and also when the result is neither ok nor an
        // error.
        throw new IOException(res.toString());
    }


    @Override
    public <R> R write(String s, long l , ExceptionalFunction<R, OutputStream, IOException> aCallable  ) throws IOException, LockException, PermissionException {
        // Upload and replace return a ProjectFile, so the callback's return value is carried out
        // through this holder.
        RefObject<R> refObject = new RefObject<>();
        // pack files are uploaded as new files, everything else replaces the existing file
        if (s.startsWith("packs")){
            // l is passed along unchanged; error mapping below matches read.
            Result<ProjectFile,CMPErr> e =  project.upload(s,outputStream -> refObject.set(aCallable.apply(outputStream)),l);
            if (e.hasErr()){
                if (e.getErr().getType()==CMPErrType.ObjectNotFound){
                    throw new ResourceNotFoundException(e.toString());
                }else if (e.getErr().getType()==CMPErrType.PermissionDenied || e.getErr().getType()==CMPErrType.Forbidden){
                    throw new PermissionException(e.toString());
                }
                throw new IOException(e.toString());
            }
        }else{
            Result<ProjectFile, CMPErr> e = project.replace(s,outputStream -> refObject.set(aCallable.apply(outputStream)),l);
            if (e.hasErr()){
                if (e.getErr().getType()==CMPErrType.ObjectNotFound){
                    throw new ResourceNotFoundException(e.toString());
                }else if (e.getErr().getType()==CMPErrType.PermissionDenied || e.getErr().getType()==CMPErrType.Forbidden){
                    throw new PermissionException(e.toString());
                }
                throw new IOException(e.toString());
            }
        }


        // Returns the value the callback stored while writing.
        return refObject.get();
    }

    @Override
    public void lock(boolean force) throws LockException {
        // A forced lock takes the lock regardless of any holder and adopts the returned project
        // and its lock id, leaving the nesting counter untouched.
        if (force){
            Result<Project,CMPErr> e = project.forceLock();
            if (e.hasErr()){
                throw new LockException(e.getErr().asException());
            }
            project=e.get();
            this.lockId=project.getLockId();
        }else if (lockId==null){

            // Not yet held: the project is fetched again so the lock hint reflects the current
            // server state.
            Result<Project,CMPErr> lproj = session.getProject(project.getId());
            if (lproj.hasErr()){
                throw new LockException(lproj.getErr().asException());
            }
            project=lproj.get();
            // A non-null hint means another holder has the lock; otherwise the forced branch
            // acquires it.
            if(project.getLockHint()!=null){
                throw  new LockException("locked by "+project.getLockHint());
            }else{
             lock(true);
            }
        }else{
            // Already held: only the nesting depth is counted. For example, lock then lock leaves
            // the counter at 1.
            lockCounter.incrementAndGet();
        }

    }

    @Override
    public void unlock() throws LockException {
        // Unlock without a held lock does nothing.
        if (lockId!=null) {
            // With lock, lock, unlock, unlock, the first unlock lowers the counter from 1 to 0 and
            // the second deletes the remote lock and clears lockId.
            if (lockCounter.get()==0) {
                project.deleteLock();
                lockId=null;
            }else{
                lockCounter.decrementAndGet();
            }
        }
    }
}
