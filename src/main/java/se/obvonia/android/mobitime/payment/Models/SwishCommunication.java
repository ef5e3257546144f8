/*
 * Holds the shared state of one Swish payment: scenario state, server response, whether Swish is
 * installed, a cancel flag, a wait timer and a pending Intent or Runnable. Most accessors lock on
 * the static WAIT_LOCK. cancelSwish and setSwishInstalledFlag call notifyAll on that lock, waking
 * any threads waiting on it. State changes go through onStateChanged, which also forwards them to
 * the listener given at construction. writeToParcel leaves out the listener and the awaiting
 * object, so an unparceled instance has neither.
 */
package se.obvonia.android.mobitime.payment.Models;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import se.obvonia.android.mobitime.payment.Activities.SwishActivity;

public class SwishCommunication implements Parcelable {
  public static interface IOnSwishStateChanged {
    void onStateChanged(SwishActivity.EScenarioState state);
  }

  /**
   * Static, so one lock is shared by every instance, and notifyAll wakes waiters of all of them.
   */
  public static final Object WAIT_LOCK = new Object();

  private transient Object awaitingObject;

  private transient IOnSwishStateChanged stateChangeListener;

  private SwishActivity.EScenarioState state = SwishActivity.EScenarioState.NOT_STARTED;
  private SwishServerResponse swishServerResponse;
  /**
   * -1 means no request code has been set.
   */
  private int awaitinIntentRequestCode = -1; // =UNDEFINED
  private boolean isCanceled;

  private final PaymentMethod paymentMethod;

  /**Swish is installed in the phone*/
  private boolean isSwishInstalledFlag;

  private long awaitTimer;

  public static final Parcelable.Creator<SwishCommunication> CREATOR = new Parcelable.Creator<SwishCommunication>() {
    @Override
    public SwishCommunication createFromParcel(Parcel source) {
      return new SwishCommunication(source);
    }

    @Override
    public SwishCommunication[] newArray(int size) {
      return new SwishCommunication[size];
    }
  };



  /**
   * Reads fields in exactly the order writeToParcel writes them; a change on one side must be
   * mirrored on the other.
   */
  private SwishCommunication(Parcel in) {
    isSwishInstalledFlag = valueOfByte(in.readByte());
    isCanceled = valueOfByte(in.readByte());
    state = (SwishActivity.EScenarioState) in.readSerializable();

    swishServerResponse = (SwishServerResponse) in.readSerializable();
    awaitinIntentRequestCode = in.readInt();
    awaitTimer = in.readLong();
    paymentMethod = (PaymentMethod)in.readSerializable();
  }

  public SwishCommunication(IOnSwishStateChanged stateChangelistener, PaymentMethod paymentMethod) {
    this.stateChangeListener = stateChangelistener;
    this.paymentMethod = paymentMethod;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
      dest.writeByte(valueOfBool(isSwishInstalledFlag));
      dest.writeByte(valueOfBool(isCanceled));
      dest.writeSerializable(state);

      dest.writeSerializable(swishServerResponse);
      dest.writeInt(awaitinIntentRequestCode);
      dest.writeLong(awaitTimer);
      dest.writeSerializable(paymentMethod);
  }

  private static byte valueOfBool(boolean value) {
    return value?(byte)1:(byte)0;
  }

  private static boolean valueOfByte(byte value) {
    // Any byte other than 1 reads back as false.
    return value==1?true:false;
  }

  public void setIntent(Intent intent, int requestCode) {
      // Shares one slot with setRunnable, so this replaces any stored runnable.
      this.awaitingObject = intent;
      awaitinIntentRequestCode = requestCode;
  }

  public void setRunnable(Runnable runnable) {
      this.awaitingObject = runnable;
  }

  /**
   * Get the awaiting intent
   * @return the awaiting object as an intent
   */
  public Intent getAwaitingIntent() {
      // Null when nothing is stored; a stored Runnable makes the cast throw ClassCastException.
      return (Intent)getAwaitingObject();
  }

  public Runnable getAwaitingRunnable() {
      return (Runnable)getAwaitingObject();
  }

  public Object getAwaitingObject() {
      return this.awaitingObject;
  }

  public int getAwaitinIntentRequestCode() {
      return awaitinIntentRequestCode;
  }

  public boolean canBeCanceled() {
    synchronized(WAIT_LOCK) {
      // Relies on enum declaration order: only states declared before PAYING_WITH_SWISH can be
      // canceled, and PAYING_WITH_SWISH itself returns false.
      if (state.compareTo(SwishActivity.EScenarioState.PAYING_WITH_SWISH) < 0) {
        return true;
      }else {
        return false;
      }
    }
  }

  /**
   * Deletes the stored response, marks this as canceled and wakes up waiting threads.
   */
  public void cancelSwish(Context context) {
    synchronized (WAIT_LOCK) {
      // Deleting the response and setting the flag both happen under the lock, so a woken waiter
      // sees both changes.
      delete(context);
      this.isCanceled = true;
      WAIT_LOCK.notifyAll();
    }
  }

  public boolean isCanceled() {
    synchronized (WAIT_LOCK) {
      return this.isCanceled;
    }
  }

  public void onStateChanged(SwishActivity.EScenarioState newState) {
    synchronized (WAIT_LOCK) {
      state = newState;
      // The listener runs on the caller's thread while the lock is held.
      if (stateChangeListener != null) {
        stateChangeListener.onStateChanged(newState);
      }
    }
  }

  public SwishActivity.EScenarioState getState() {
    synchronized(WAIT_LOCK) {
      return state;
    }
  }

  public boolean hasValidServerResponse() {
    synchronized(WAIT_LOCK) {
      // A missing response counts as invalid.
      if(this.swishServerResponse != null && this.swishServerResponse.isValid()){
        return true;
      }
      return false;
    }
  }

  public void setSwishServerResponse(SwishServerResponse response) {
    synchronized(WAIT_LOCK) {
      this.swishServerResponse = response;
    }
  }

  public SwishServerResponse getSwishServerResponse() {
    synchronized(WAIT_LOCK) {
      return this.swishServerResponse;
    }
  }

  /**Persists the server response, if any*/
  public void save(Context context) {
    synchronized (WAIT_LOCK) {
      if(swishServerResponse != null) {
        swishServerResponse.save(context);
      }
    }
  }

  /**
   * Removes the stored server response, if any
   * @param context
   */
  public void delete(Context context) {
    synchronized (WAIT_LOCK) {
      if(swishServerResponse != null) {
        swishServerResponse.delete(context);
        // Cleared so that repeated delete or save calls do nothing.
        swishServerResponse = null;
      }
    }
  }

  public boolean isCompleted() {
    synchronized(WAIT_LOCK) {
      return SwishActivity.EScenarioState.PURCHASE_DONE.equals(state);
    }
  }

  public void setSwishInstalledFlag(boolean swishInstalledFlag) {
    synchronized(WAIT_LOCK) {
      this.isSwishInstalledFlag = swishInstalledFlag;
      // Wakes threads waiting on WAIT_LOCK for the install check result.
      WAIT_LOCK.notifyAll();
    }
  }

  public boolean isSwishInstalledFlag() {
    synchronized(WAIT_LOCK) {
      return this.isSwishInstalledFlag;
    }
  }

  public boolean hasStartedPurchase() {
    synchronized(WAIT_LOCK) {
      // True for FETCHING_PAYMENT_STATUS and every state declared after it in the enum.
      return SwishActivity.EScenarioState.FETCHING_PAYMENT_STATUS.compareTo(state) <= 0;
    }
  }

  public boolean hasStartedSwishPayment() {
    synchronized(WAIT_LOCK) {
      // Matches only PAYING_WITH_SWISH itself, unlike the ordered check in hasStartedPurchase.
      return SwishActivity.EScenarioState.PAYING_WITH_SWISH.equals(state);
    }
  }

  public void setAwaitTimer(long awaitTimer) {
    synchronized(WAIT_LOCK) {
      this.awaitTimer = awaitTimer;
    }
  }

  public long getAwaitTimer() {
    synchronized (WAIT_LOCK) {
      return this.awaitTimer;
    }
  }

  public PaymentMethod getPaymentMethod() {
    synchronized(WAIT_LOCK) {
      return paymentMethod;
    }
  }
}
