/*
 * Starts a coroutine either from a continuation or from a block plus receiver, and sends any
 * throwable raised while starting it to failCoroutine. failCoroutine gives the completion a
 * failure result built from that throwable and then lets the same throwable escape through
 * rethrow.
 */
package app.coroutine;

import A0.p_2;
import A0.q_2;
import A0.z;

import F0.d_2;

import n2.l_2;

public abstract class CoroutineStarter {
   // Resumes the completion with the failure, then rethrows it.
   private static final void failCoroutine(d_2 completion, Throwable e) {
      try {
         p_2.a_2 companion = p_2.a;
         completion.resumeWith(p_2.a(q_2.a(e)));
         // The throw lands in the catch below, which sends it out through rethrow; if resumeWith
         // itself throws, that error escapes instead.
         throw e;
      } catch (Throwable error) {
         throw rethrow(error);
      }
   }

   public static final void startCoroutine(d_2 continuation, d_2 completion) {
      try {
         d_2 intercepted = G0.b_2.c(continuation);
         p_2.a_2 companion = p_2.a;
         l_2.c(intercepted, p_2.a(z.a), null, 2, null);
      } catch (Throwable e) {
         failCoroutine(completion, e);
      }
   }

   public static final void startCoroutineWithValue(N0.p_2 block, Object receiver, d_2 completion, N0.l_2 onCancellation) {
      try {
         d_2 intercepted = G0.b_2.c(G0.b_2.a(block, receiver, completion));
         p_2.a_2 companion = p_2.a;
         l_2.b(intercepted, p_2.a(z.a), onCancellation);
      } catch (Throwable e) {
         failCoroutine(completion, e);
      }
   }

   // Bit 4 of the mask means no onCancellation callback was given.
   public static void startCoroutineDefaultCallback$default(N0.p_2 block, Object receiver, d_2 completion, N0.l_2 onCancellation, int mask, Object unused) {
      startCoroutineWithValue(block, receiver, completion, (mask & 4) != 0 ? null : onCancellation);
   }

   /**
    * At the call site T is inferred as RuntimeException, so checked throwables pass without a
    * throws clause. The return type only lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
