/*
 * Gathers static helpers that the rest of the library calls directly: starting background tasks,
 * passing Errs through registered mappings, matching values, throwables and Errs against chains of
 * type matchers, "{}" template formatting and printing through a swappable facade, hashing with a
 * per-thread reusable calculator, big- and little-endian number/byte conversion, unsigned byte
 * comparison, and searches along cause chains. Three pieces of static state are shared: the
 * error-mapping list, the print facade and the thread-local hash calculator. The matcher factories
 * (is, is_, isInterrupt, unmatched) build small lambdas in which a null result means "no match",
 * which is what lets match and matchTrace try them one after another until one returns non-null.
 */
package std;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Scope;
import std.concurrent.Task;

/**
 * Only static members are used; the private constructor throws InternalError, so even reflective
 * instantiation fails.
 */
public class Lang extends LangCasts {
    
    /**
     * Used by ConsolePrinter.println so console lines end with the platform separator rather than
     * a fixed '\n'.
     */
    private static final String LINE_SEP = System.getProperty("line.separator");

    /**
     * When true, getHashCalculator() hands out one reused calculator per thread; when false it
     * allocates a new one on every call.
     */
    private static boolean OPTION_HASH_USE_THREAD_LOCAL = true;
    
    /**
     * Lazily filled on first use in each thread by getHashCalculator().
     */
    private static final ThreadLocal<DefaultHashCalculator> sHashProvider = new ThreadLocal<>();
    
    /**
     * A synchronized list guards single add calls, but iteration is not covered by that, which is
     * why applyErrMapping locks on the list itself while looping.
     */
    private static List<ErrMapping> sErrMappings = Collections.synchronizedList(new ArrayList<>());
    
    /**
     * Destination of every print and println call until setPrintFacade replaces it.
     */
    private static PrintFacade sPrintFace = new ConsolePrinter();

    /**
     * Implementations receive the raw "{}" template and its arguments and do the formatting
     * themselves.
     */
    public interface PrintFacade {
        void print(String format, Object...args);
        void println(String format, Object...args);
    }

    private final static class ConsolePrinter implements PrintFacade {
        @Override
        public void print(String format, Object... args) {
            System.out.print(format(format, args));
        }

        @Override
        public void println(String format, Object... args) {
            // The line is written as two separate System.out.print calls, the formatted text and
            // then the separator.
            print(format, args);
            System.out.print(LINE_SEP);
        }
    }

    /**
     * No null check is made; a null facade makes later print and println calls throw
     * NullPointerException.
     */
    public static void setPrintFacade(PrintFacade face) {
        sPrintFace = face;
    }

    private Lang() {
        throw new InternalError();
    }

    public static <Value> Task<Value> async(Callable<Result<Value, ? extends Err<?>>> callable){
        return Task.create(Exec.inBackground(), callable);
    }
    /**
     * Unlike async, the task is created inside the given scope with Exec.WhenOutOfScope.Discard as
     * its out-of-scope policy.
     */
    public static <Value> Task<Value> asyncIn(Scope scope, Callable<Result<Value, ? extends Err<?>>> callable){
        return Task.createIn(scope, Exec.WhenOutOfScope.Discard, Exec.inBackground(), callable);
    }
    
    @Proposal
    public static void addErrMapping(ErrMapping errMapping) {
        sErrMappings.add(errMapping);
    }
    
    /**
     * Every registered mapping receives the same err; non-null results are collected in
     * registration order, so the list is empty when nothing is registered or every mapping returns
     * null.
     */
    public static List<Err<?>> applyErrMapping(Err<?> err) {
        List<Err<?>> errs = new ArrayList<>();
        synchronized (sErrMappings) {
            for (ErrMapping errMapping : sErrMappings) {
                Err<?> mapped = errMapping.map(err);
                if (mapped != null) {
                    errs.add(mapped);
                }
            }
        }
        return errs;
    }

    @SafeVarargs
    public static <Res> Res match(Object value, ElseMatcher<Res> else_, TypeMatcher<Res>...matchers) {
        if (value == null) {
            return else_.apply(None.NIL);
        } else {
            for(TypeMatcher<Res> matcher : matchers) {
                Res r = matcher.apply(value);
                if (r != null) {
                    return r;
                }
            }
            return else_.apply(value);
        }
    }

    // matches the throwable, its suppressed throwables and its causes
    @Deprecated
    @SafeVarargs
    public static <Res> Res matchTrace(Throwable throwable, ElseMatcher<Res> else_, TypeMatcher<Res>...matchers) {
        // A null result means nothing along the trace matched, and else_ then receives the
        // original throwable, not a cause.
        Res result = internalMatchTrace(throwable, else_, matchers);

        if (result == null) {
            return else_.apply(throwable);
        }
        return result;
    }

    @Deprecated
    @SafeVarargs
    public static <Res> Res matchTrace(Err<?> err, ElseMatcher<Res> else_, TypeMatcher<Res>...matchers) {
        // As with the Throwable overload, else_ gets the top-level err when the walk finds
        // nothing.
        final Res result = internalMatchTraceErr(err, else_, matchers);
        if (result == null) {
            return else_.apply(err);
        }
        return result;
    }
    
    @SuppressWarnings("unchecked")
    private static <Res> Res internalMatchTraceErr(Err<?> err, ElseMatcher<Res> else_, TypeMatcher<Res>...matchers) {
        Res result;
        if (err == null) {
            return else_.apply(None.NIL);
        }

        for(TypeMatcher<Res> matcher : matchers) {
            result = matcher.apply(err);
            if (result != null) {
                return result;
            }
        }

        for(final Err<?> supp : err.getMapped()) {
            for(TypeMatcher<Res> matcher : matchers) {
                result = matcher.apply(supp);
                if (result != null) {
                    return result;
                }
            }
        }

        // When both cause lookups yield null the chain ends here and the search reports no match.
        if (err.getCauseErr().get(null) == null && err.getCauseThrowable().get(null) == null) {
            for(TypeMatcher<Res> matcher: matchers) {
                result = matcher.apply(err);
                if (result != null) {
                    return result;
                }
            }
            return null;
        }

        // A throwable cause takes priority over an Err cause, and its search result is returned as
        // is with no further fallback.
        if (err.getCauseThrowable().isPresent()) {
            return internalMatchTrace(err.getCauseThrowable().get(), else_, matchers);
        }
        result = internalMatchTraceErr(err.getCauseErr().get(), else_, matchers);

        if (result != null) {
            return result;
        }

        for(TypeMatcher<Res> matcher: matchers) {
            result = matcher.apply(err);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <Res> Res internalMatchTrace(Throwable throwable, ElseMatcher<Res> else_, TypeMatcher<Res>...matchers) {
        Res result;
        if (throwable == null) {
            return else_.apply(None.NIL);
        }
        if (throwable.getCause() == null) {
            for(TypeMatcher<Res> matcher: matchers) {
                result = matcher.apply(throwable);
                if (result != null) {
                    return result;
                }
            }
            for(TypeMatcher<Res> matcher: matchers) {
                for(Throwable suppressed: throwable.getSuppressed()) {
                    result = matcher.apply(suppressed);
                    if (result != null) {
                        return result;
                    }
                }
            }
            return null;
        }

        for(TypeMatcher<Res> matcher: matchers) {
            result = matcher.apply(throwable);
            if (result != null) {
                return result;
            }
        }

        for(TypeMatcher<Res> matcher: matchers) {
            for(Throwable supp: throwable.getSuppressed()) {
                result = matcher.apply(supp);
                if (result != null) {
                    return result;
                }
            }
        }
        // An ErrException hands the search to the Err it wraps, and its result is returned without
        // also walking getCause().
        if (throwable instanceof Err.ErrException) {
            final Err<?> err = (((Err.ErrException) throwable).getErrCause());
            if (err != null) {
                return internalMatchTraceErr(err, else_, matchers);
            }
        }
        if (throwable.getCause() != null) {
            result = internalMatchTrace(throwable.getCause(), else_, matchers);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * A null trace never matches. When the target type is an Err type, an ErrException is
     * unwrapped to its Err first, so the same matcher catches both the Err and the exception
     * carrying it.
     */
    public static <Res, Type> TypeMatcher<Res> is(Class<Type> type, Function<Res, Type> function) {
        return trace -> {
            if (trace == null) {
                return null;
            }
            if (Err.class.isAssignableFrom(type) && trace instanceof Err.ErrException) {
                trace = ((Err.ErrException) trace).getErrCause();
            }
            // The isAssignableFrom test is what keeps the unchecked cast to Type from failing.
            if (type.isAssignableFrom(trace.getClass()))
                return function.apply((Type) trace);
            else return null;
        };
    }

    /**
     * Matches only when the Err's class fits type and getType() is the identical enum constant; an
     * ErrException is always unwrapped to its Err first.
     */
    public static <Res,
            E extends Err<En>,
            En extends Enum<En>> TypeMatcher<Res> is(Class<E> type, En subType, Function<Res, E> function) {
        return trace -> {
            if (trace instanceof Err.ErrException) {
                trace = ((Err.ErrException) trace).getErrCause();
            }
            if (type.isAssignableFrom(trace.getClass())) {
                final Err<?> err = (Err<?>) trace;
                if (err.getType() == subType) {
                    return function.apply((E)err);
                }
            }
            return null;
        };
    }
    
    /**
     * Tries four matchers in a fixed order: AsyncErr of type Interrupted, AsyncErr of type
     * Ignored, InterruptedException, CancellationException. The first non-null result is returned.
     */
    @SuppressWarnings("unchecked")
    public static <Res> TypeMatcher<Res> isInterrupt(Function<Res, Object> function){
        return trace -> {
            Object m = is(AsyncErr.class, AsyncErr.AsyncErrType.Interrupted, err -> function.apply(err)).apply(trace);
            if (m != null) return (Res) m;
            
            m = is(AsyncErr.class, AsyncErr.AsyncErrType.Ignored, err -> function.apply(err)).apply(trace);
            if (m != null) return (Res) m;
            
            m = is(InterruptedException.class, ex -> function.apply(ex)).apply(trace);
            if (m != null) return (Res) m;
            
            return is(CancellationException.class, cex -> function.apply(cex)).apply(trace);
        };
    }
    

    /**
     * The class name is resolved with Class.forName every time the matcher runs; a name that
     * cannot be loaded makes the matcher report no match instead of throwing. Unlike the Class
     * overload, ErrException is not unwrapped.
     */
    public static <Res, Type> TypeMatcher<Res> is(String type, Function<Res, Type> function) {
        return trace -> {
            if (trace == null) {
                return null;
            }
            final Class<?> cls;
            try {
                cls = Class.forName(type);
            } catch (ClassNotFoundException e) {
                return null;
            }
            if (cls.isAssignableFrom(trace.getClass()))
                return function.apply((Type) trace);
            else return null;
        };
    }
    /**
     * Builds an else handler that replaces a null trace with None.NIL before calling function.
     */
    public static <Res> ElseMatcher<Res> unmatched(Function<Res, Object> function) {
        return trace -> {
            if (trace == null) {
                return function.apply(None.NIL);
            }
            return function.apply(trace);
        };
    }
    
    /**
     * Runs proc for its side effect and returns None.NIL, so a match built only from procedural
     * handlers still yields a non-null result.
     */
    public static ElseMatcher<None> unmatched_(Procedure<Object> proc) {
        return trace -> {
            if (trace == null) {
                proc.apply(None.NIL);
            } else {
                proc.apply(trace);
            }
            return None.NIL;
        };
    }
    
    /**
     * Returns None.NIL on a hit so match stops there, and null on a miss; there is no ErrException
     * unwrapping here.
     */
    public static <Type> TypeMatcher<None> is_(Class<Type> type, Procedure<Type> proc) {
        return trace -> {
            if (trace == null) {
                return null;
            }
            if (type.isAssignableFrom(trace.getClass())) {
                proc.apply((Type) trace);
                return None.NIL;
            } else return null;
        };
    }
    
    /**
     * The result is returned to the caller of match as is, whether null or not.
     */
    public interface ElseMatcher<R> {
        R apply(Object trace);
    }
    /**
     * A null return means "not matched", so the next matcher gets its turn.
     */
    public interface TypeMatcher<R> {
        R apply(Object trace);
    }

    /**
     * Does nothing for null or for objects that are not Destroyable.
     */
    public static void destroy(Object o){
        if (o instanceof Destroyable)
            ((Destroyable) o).destroy();
    }

    /**
     * Generic casts are erased at runtime, so the checked throwable is rethrown as is while
     * callers, which infer T as an unchecked type, need no throws clause.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Throwable> void throwUncheckedException(Throwable t) throws T {
        throw (T) t;
    }

    private static String getPrintCallOrigin() {
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Index 4 counts frames from getStackTrace: getStackTrace, this method, applyLangFeatures,
        // println or formatDebug, then their caller; adding another layer between them shifts the
        // reported origin.
        return String.format("(%s:%s)", stackTrace[4].getFileName(), stackTrace[4].getLineNumber());
    }

    /**
     * Each "{}" takes the next argument in order. Surplus placeholders print nothing and extra
     * arguments are ignored; a '{' not immediately followed by '}' is copied as is, and there is
     * no escape. Example: format("a{}b{}c{}", 1, null) gives "a1bnullc".
     */
    public static String format(String str, Object... args) {
        final StringBuilder sb = new StringBuilder();
        int index = -1;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch == '{') {
                if (i < str.length()-1) {
                    int next = i + 1;
                    if (str.charAt(next) == '}') {
                        index++;
                        if (index < args.length) {
                            if (args[index] == null) {
                                sb.append("null");
                            } else {
                                sb.append(args[index]);
                            }
                        }
                        // Moving i onto the '}' makes the loop's i++ step past it, so the closing
                        // brace is not copied.
                        i = next;
                    } else {
                        sb.append(ch);
                    }
                } else {
                    sb.append(ch);
                }
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public static String formatDebug(String str, Object... args) {
        return format(applyLangFeatures(str), args);
    }

    /**
     * println adds the call-origin suffix when that feature is on; print below passes the template
     * through unchanged.
     */
    public static void println(String str, Object... args) {
        sPrintFace.println(applyLangFeatures(str), args);
    }
    public static void print(String str, Object... args) {
        sPrintFace.print(str, args);
    }

    /**
     * The suffix is appended to the template before formatting, so it appears after the formatted
     * text.
     */
    private static String applyLangFeatures(String str) {
        if (FeaturesLang.LogPrintCallOrigin.isActive()) {
            str += "\t\t <---" + getPrintCallOrigin() + " [" + Thread.currentThread().getName() + "]";
        }
        return str;
    }
    
    /**
     * A null hashable yields the hash of a freshly reset calculator with no input. Because the
     * calculator is shared per thread, a hash() implementation must not call getHash or
     * getHashCalculator() on the same thread, or the shared state is reset mid-hash.
     */
    public static String getHash(Hashable hashable) {
        HashCalculator calculator = getHashCalculator();
        if (hashable != null) {
            hashable.hash(calculator);
        }
        return calculator.getHash();
    }

    /**
     * The per-thread MD5 calculator is reset before each handout, discarding earlier input; a
     * caller must finish with it before the next call on the same thread.
     */
    public static HashCalculator getHashCalculator() {
        if (OPTION_HASH_USE_THREAD_LOCAL) {
            DefaultHashCalculator calculator = sHashProvider.get();
            if (calculator == null) {
                calculator = new DefaultHashCalculator(HashCalculator.HashAlgorithm.MD5);
                sHashProvider.set(calculator);
            }
            calculator.reset();
            return calculator;
        } else {
            return new DefaultHashCalculator(HashCalculator.HashAlgorithm.MD5);
        }
    }
    /**
     * A fresh, uncached calculator on every call, with no thread-local reuse.
     */
    public static HashCalculator getHashCalculator(HashCalculator.HashAlgorithm algorithm) {
        return new DefaultHashCalculator(algorithm);
    }

    /**
     * Returns the wall-clock milliseconds actually slept. An interrupt ends the sleep early and
     * the exception is caught here, so the caller sees only a shorter elapsed time.
     */
    public static long sleep(long amount, TimeUnit timeUnit) {
        final long start = System.currentTimeMillis();
        try{
            Thread.sleep(timeUnit.toMillis(amount));
        } catch (InterruptedException ie) { }
        return System.currentTimeMillis() - start;
    }

    public static void printCallStack(String message) {
        println(message);
        println(traceToString(Thread.currentThread().getStackTrace()));
    }

    public static String getCallStack() {
        return traceToString(Thread.currentThread().getStackTrace());
    }

    private static String traceToString(StackTraceElement[] trace) {
        final StringBuilder sb = new StringBuilder();
        // Starts at 2 to drop getStackTrace and getCallStack or printCallStack, so
        // the listing begins at their caller.
        for (int i = 2; i < trace.length; i++) {
            // Each frame goes on its own tab-indented line ending in '\n', not LINE_SEP.
            sb.append("\t");
            append(sb, trace[i]);
            sb.append('\n');
        }

        return sb.toString();
    }

    /**
     * Writes "Class.method(File:line)"; a missing file name shows as "null" and an unknown line as
     * the negative number StackTraceElement reports.
     */
    private static void append(StringBuilder sb, StackTraceElement element) {
        sb.append(element.getClassName());
        sb.append('.');
        sb.append(element.getMethodName());
        sb.append('(');
        sb.append(element.getFileName());
        sb.append(':');
        sb.append(element.getLineNumber());
        sb.append(')');
    }

    /**
     * Null-safe: two nulls are equal and null never equals a non-null; otherwise this_'s own
     * equals decides.
     */
    public static boolean equals(Object this_, Object other) {
        return this_ == other || (this_ != null && this_.equals(other));
    }
    
    /**
     * Overloads without a suffix use big-endian order.
     */
    public static void getBytes(long v, byte[] dst, int start) {
        getBytesBE(v, dst, start);
    }
    public static byte[] getBytes(long v) {
        byte[] bytes = new byte[Long.BYTES];
        getBytesBE(v, bytes, 0);
        return bytes;
    }
    /**
     * Writes 8 bytes at dst[start..start+7], most significant first: 0x0102030405060708L becomes
     * 01 02 03 04 05 06 07 08.
     */
    public static void getBytesBE(long v, byte[] dst, int start) {
        dst[start + 0] = (byte) (v >>> 0x38);
        dst[start + 1] = (byte) (v >>> 0x30);
        dst[start + 2] = (byte) (v >>> 0x28);
        dst[start + 3] = (byte) (v >>> 0x20);
        dst[start + 4] = (byte) (v >>> 0x18);
        dst[start + 5] = (byte) (v >>> 0x10);
        dst[start + 6] = (byte) (v >>> 0x08);
        dst[start + 7] = (byte) (v >>> 0x00);
    }
    /**
     * Has no offset: it always fills dst[0..7], least significant byte first.
     */
    public static void getBytesLE(long v, byte[] dst) {
        dst[7] = (byte) (v >>> 0x38);
        dst[6] = (byte) (v >>> 0x30);
        dst[5] = (byte) (v >>> 0x28);
        dst[4] = (byte) (v >>> 0x20);
        dst[3] = (byte) (v >>> 0x18);
        dst[2] = (byte) (v >>> 0x10);
        dst[1] = (byte) (v >>> 0x08);
        dst[0] = (byte) (v >>> 0x00);
    }
    
    /**
     * Reads only the first 8 bytes in big-endian order; any further bytes are ignored.
     */
    public static long getLong(byte[] b) {
        return getLongBE(b,0);
    }
    public static long getLongLE(byte[] b, int idx) {
        return getLong(b[idx + 7],b[idx + 6],b[idx + 5],b[idx + 4],b[idx + 3],b[idx + 2],b[idx + 1],b[idx + 0]);
    }
    public static long getLongBE(byte[] b, int idx) {
        return getLong(b[idx + 0],b[idx + 1],b[idx + 2],b[idx + 3],b[idx + 4],b[idx + 5],b[idx + 6],b[idx + 7]);
    }
    /**
     * b0 is the most significant byte. Masking with 0xFF stops negative bytes from sign-extending
     * over higher bits, e.g. b7 = (byte) 0xFF alone gives 255 rather than -1; the order of the OR
     * terms does not matter.
     */
    static long getLong(byte b0,byte b1,byte b2,byte b3,byte b4,byte b5,byte b6,byte b7) {
        return ((long)b1 & 0xFF) << 48 |
                ((long)b0 & 0xFF) << 56 |
                ((long)b2 & 0xFF) << 40 |
                ((long)b3 & 0xFF) << 32 |
                ((long)b4 & 0xFF) << 24 |
                ((long)b5 & 0xFF) << 16 |
                ((long)b6 & 0xFF) << 8 |
                ((long)b7 & 0xFF) << 0;
    }
    
    
    public static void getBytes(int v, byte[] dst, int start) {
        getBytesBE(v, dst, start);
    }
    public static byte[] getBytes(int v){
        byte[] bytes = new byte[Integer.BYTES];
        getBytesBE(v,bytes,0);
        return bytes;
    }
    public static void getBytesBE(int v, byte[] dst, int start) {
        dst[start + 0] = (byte) (v >>> 0x18);
        dst[start + 1] = (byte) (v >>> 0x10);
        dst[start + 2] = (byte) (v >>> 0x08);
        dst[start + 3] = (byte) (v >>> 0x00);
    }
    /**
     * Like the long version, it has no offset and writes dst[0..3], least significant byte first.
     */
    public static void getBytesLE(int v, byte[] dst) {
        dst[3] = (byte) (v >>> 0x18);
        dst[2] = (byte) (v >>> 0x10);
        dst[1] = (byte) (v >>> 0x08);
        dst[0] = (byte) (v >>> 0x00);
    }
    
    public static int getInt(byte[] b) {
        return getIntBE(b,0);
    }
    public static int getIntLE(byte[] b, int idx) {
        return getInt(b[idx + 3],b[idx + 2],b[idx + 1],b[idx + 0]);
    }
    public static int getIntBE(byte[] b, int idx) {
        return getInt(b[idx + 0],b[idx + 1],b[idx + 2],b[idx + 3]);
    }
    /**
     * Same masking as the long version: bytes FF 00 00 01 give 0xFF000001, which is negative as an
     * int.
     */
    static int getInt(byte b0,byte b1,byte b2,byte b3) {
        return ((int)b0 & 0xFF) << 24 |
                ((int)b1 & 0xFF) << 16 |
                ((int)b2 & 0xFF) << 8 |
                ((int)b3 & 0xFF) << 0;
    }
    public static void getBytes(short v, byte[] dst, int start) {
        getBytesBE(v, dst, start);
    }
    public static byte[] getBytes(short v){
        byte[] bytes = new byte[Short.BYTES];
        getBytesBE(v, bytes, 0);
        return bytes;
    }
    public static void getBytesBE(short v, byte[] dst, int start) {
        dst[0 + start] = (byte) (v >>> 0x08);
        dst[1 + start] = (byte) (v >>> 0x00);
    }
    /**
     * Has no offset; it writes dst[0..1], least significant byte first.
     */
    public static void getBytesLE(short v, byte[] dst) {
        dst[1] = (byte) (v >>> 0x08);
        dst[0] = (byte) (v >>> 0x00);
    }
    public static short getShort(byte[] b) {
        return getShortBE(b,0);
    }
    public static short getShortLE(byte[] b, int idx) {
        return getShort(b[idx + 1],b[idx + 0]);
    }
    public static short getShortBE(byte[] b, int idx) {
        return getShort(b[idx + 0],b[idx + 1]);
    }
    /**
     * The final cast keeps the low 16 bits, so bytes 0x80 0x01 give 0x8001, which is -32767 as a
     * short.
     */
    static short getShort(byte b0, byte b1) {
        return (short)(((short)b0 & 0xFF) << 8 |
                ((short)b1 & 0xFF) << 0);
    }
    
    /**
     * Picks a width from the array length: 8, 4 and 2 bytes are read big-endian and sign-extended,
     * so {0xFF, 0xFF} gives -1, while any other length reads just the first byte unsigned, so
     * {0xFF} gives 255. An empty array throws ArrayIndexOutOfBoundsException.
     */
    public static long getLongVar(byte[] b) {
        if (b.length == Long.BYTES)
            return getLong(b);
        else if (b.length == Integer.BYTES)
            return getInt(b);
        else if (b.length == Short.BYTES)
            return getShort(b);
        else
            return b[0] & 0xFF;
    }
    
    // if color a, r, g, b
    public final static String colorToHex(int color) {
        // Emits 8 lowercase hex digits from the top byte down, e.g. 0xFF336699 becomes "ff336699".
        final StringBuilder sb = new StringBuilder(8);
        sb.append(String.format("%02x", (color >>> 24) & 0xFF))
          .append(String.format("%02x", (color >>> 16) & 0xFF))
          .append(String.format("%02x", (color >>> 8) & 0xFF))
          .append(String.format("%02x", (color >>> 0) & 0xFF));
        return sb.toString();
    }
    
    /**
     * Same big-endian read as getIntBE(b, pos).
     */
    public static int readInt(byte[] b, int pos){
        return getInt(b[pos + 0],b[pos + 1],b[pos + 2],b[pos + 3]);
    }
    /**
     * Same byte layout as getBytesBE(int, byte[], int).
     */
    public static void writeInt(int d, byte[] b, int pos) {
        b[pos + 0] = (byte) (d >>> 0x18);
        b[pos + 1] = (byte) (d >>> 0x10);
        b[pos + 2] = (byte) (d >>> 0x08);
        b[pos + 3] = (byte) (d >>> 0x00);
    }
    
    /**
     * Same big-endian read as getLongBE(b, pos).
     */
    public static long readLong(byte[] b, int pos){
        return getLong(b[pos + 0],b[pos + 1],b[pos + 2],b[pos + 3],b[pos + 4],b[pos + 5],b[pos + 6],b[pos + 7]);
    }
    /**
     * Same byte layout as getBytesBE(long, byte[], int).
     */
    public static void writeLong(long v, byte[] dst, int pos) {
        dst[pos + 0] = (byte) (v >>> 0x38);
        dst[pos + 1] = (byte) (v >>> 0x30);
        dst[pos + 2] = (byte) (v >>> 0x28);
        dst[pos + 3] = (byte) (v >>> 0x20);
        dst[pos + 4] = (byte) (v >>> 0x18);
        dst[pos + 5] = (byte) (v >>> 0x10);
        dst[pos + 6] = (byte) (v >>> 0x08);
        dst[pos + 7] = (byte) (v >>> 0x00);
    }


    /**
     * Orders the first len bytes as unsigned values. Same-sign bytes compare by signed difference,
     * which keeps unsigned order (0x80 vs 0xFF gives -128 - (-1) = -127), and a negative byte
     * ranks above a non-negative one (0x7F vs 0x80 gives -1). Either array shorter than len
     * throws.
     */
    public static int memcmp(byte[] lhs, byte[] rhs, int len) throws IndexOutOfBoundsException {
        for(int i =0; i<len; i++) {
            if (lhs[i] != rhs[i]) {
                if ((lhs[i] >= 0 && rhs[i] >= 0) || (lhs[i]< 0 && rhs[i]<0)) {
                    return lhs[i] - rhs[i];
                } else if (lhs[i] < 0 && rhs[i] >= 0){
                    return 1;
                } else if (rhs[i] < 0 && lhs[i] >= 0) {
                    return -1;
                }
            }
        }
        return 0;
    }
    /**
     * Unequal lengths are decided by length alone, before any content: {0xFF} vs {0x00, 0x00}
     * gives -1.
     */
    public static int memcmp(byte[] lhs, byte[] rhs) {
        if (lhs.length != rhs.length) {
            return lhs.length - rhs.length;
        }
        return memcmp(lhs,rhs,lhs.length);
    }

    /**
     * Follows the same unsigned-order rules as the byte[] version, reading through ByteArray.get.
     */
    public static int memcmp(ByteArray lhs, ByteArray rhs, long len) throws IndexOutOfBoundsException {
        for(int i =0; i<len; i++) {
            if (lhs.get(i) != rhs.get(i)) {
                if ((lhs.get(i) >= 0 && rhs.get(i) >= 0) || (lhs.get(i)< 0 && rhs.get(i)<0)) {
                    return lhs.get(i) - rhs.get(i);
                } else if (lhs.get(i) < 0 && rhs.get(i) >= 0){
                    return 1;
                } else if (rhs.get(i) < 0 && lhs.get(i) >= 0) {
                    return -1;
                }
            }
        }
        return 0;
    }
    public static int memcmp(ByteArray lhs, ByteArray rhs) {
        if (lhs.size() != rhs.size()) {
            return (int)(lhs.size() - rhs.size());
        }
        return memcmp(lhs,rhs,lhs.size());
    }

    @SuppressWarnings("unchecked")
    protected static Object __firstInTrace(Object throwable, Class...cls) {
        Throwable cause;
        for(Class cl : cls) {
            if (cl.isAssignableFrom(throwable.getClass())) {
                return throwable;
            }
        }
        
        if (throwable instanceof Throwable) {
            Throwable throwable1 = (Throwable) throwable;
            cause = throwable1.getCause();
            if (throwable instanceof Err.ErrException) {
                final Err<?> err = ((Err.ErrException) throwable).getErrCause();
                return __firstInTrace(err, cls);
            } else if (cause != null && cause != throwable) {
                return __firstInTrace(throwable1.getCause(), cls);
            }
        } else if (throwable instanceof Err) {
            final Err<?> err = ((Err<?>) throwable);
            if (err.getCauseErr().isPresent()) {
                final Err<?> causeErr = err.getCauseErr().get();
                if (causeErr != null && causeErr != err) {
                    return __firstInTrace(causeErr, cls);
                }
            } else if (err.getCauseThrowable().isPresent()) {
                return __firstInTrace(err.getCauseThrowable().asNullable(), cls);
            }
        }

       return null;
    }

    public static boolean traceContains(Throwable trace, Class...cls) {
       return __firstInTrace(trace, cls) != null;
    }
    public static boolean traceContains(Err<?> trace, Class...cls) {
        return __firstInTrace(trace, cls) != null;
    }

    public static Object firstInTrace(Throwable trace, Class...cls) {
        return __firstInTrace(trace, cls);
    }
    public static Object firstInTrace(Err<?> trace, Class...cls) {
        return __firstInTrace(trace, cls);
    }

    @SuppressWarnings("unchecked")
    protected static Object __lastInTrace(Object trace, Class...cls) {
        Throwable cause;

        if (trace == null) {
            return null;
        }
        if (trace instanceof Throwable) {
            Throwable throwable = (Throwable) trace;
            cause = throwable.getCause();
            if (trace instanceof Err.ErrException) {
                final Err<?> err = ((Err.ErrException) trace).getErrCause();
                final Object res = __lastInTrace(err, cls);
                if (res != null) {
                    return res;
                }
            } else if (cause != null && cause != trace) {
                final Object res = __lastInTrace(throwable.getCause(), cls);
                if (res != null) {
                    return res;
                }
            }
        } else if (trace instanceof Err) {
            final Err<?> err = ((Err<?>) trace);
            if (err.getCauseErr().isPresent()) {
                final Err<?> causeErr = err.getCauseErr().get();
                if (causeErr != null && causeErr != err) {
                    final Object res = __lastInTrace(causeErr, cls);
                    if (res != null) {
                        return res;
                    }
                }
            } else if (err.getCauseThrowable().isPresent()) {
                final Object res = __lastInTrace(err.getCauseThrowable().asNullable(), cls);
                if (res != null) {
                    return res;
                }
            }
        }

        for(Class cl : cls) {
            if (cl.isAssignableFrom(trace.getClass())) {
                return trace;
            }
        }

        return null;
    }

    public static Object lastInTrace(Throwable trace, Class...cls) {
        return __lastInTrace(trace, cls);
    }

    /**
     * The cast keeps the low 32 bits of the shifted value, which are exactly the original high
     * half, so the sign-propagating shift does not affect the result.
     */
    public static int asFirstInt(long l) {
        return (int) (l >> 32);
    }

    /**
     * Masking second stops its sign extension from overwriting the high half: asLong(1, -1) gives
     * 0x00000001FFFFFFFFL rather than -1.
     */
    public static long asLong(int first, int second) {
        return ((long)first << 32) | (second & 0xffffffffL);
    }

    /**
     * Returns the low 32 bits reinterpreted as a signed int, so asSecondInt(asLong(a, b)) == b.
     */
    public static int asSecondInt(long l) {
        return (int)(l & 0x0ffff_ffffL);
    }
    
    /**
     * Returns exactly -1, 0 or 1, never a raw difference, so there is no overflow for extreme
     * values.
     */
    public static int compare(int a, int b) {
        return a < b ? -1 : (a == b) ? 0 : 1;
    }
    public static int compare(long a, long b) {
        return a < b ? -1 : (a == b) ? 0 : 1;
    }
}
