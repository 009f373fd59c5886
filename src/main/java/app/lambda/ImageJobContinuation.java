/*
 * Holds the locals of a suspended ImagesModule.withLock call, namely its saved state and mutex,
 * and resumes that call. invokeSuspend stores the incoming result, sets the sign bit of labelBits
 * and calls withLock again with this object.
 */
package app.lambda;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlinx.coroutines.sync.Mutex;

public final class ImageJobContinuation extends ContinuationImpl {
   public Object savedState;
   public Mutex mutex;
   public Object result;
   public int labelBits;
   public final ImagesModule provider;

   public ImageJobContinuation(ImagesModule provider, ContinuationImpl completion) {
      super(completion);
      this.provider = provider;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.labelBits |= Integer.MIN_VALUE;
      return ImagesModule.withLock(this.provider, null, this);
   }
}
