// Stand-in for React Native's PromiseImpl: the JavaScript side's end of a promise, which keeps how
// the native method settled it.
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {
  private boolean settled;
  private Object value;
  private String errorCode;

  @Override
  public synchronized void resolve(Object value) {
    settled = true;
    this.value = value;
  }

  @Override
  public void reject(String code, Throwable throwable) {
    reject(code, null, throwable);
  }

  @Override
  public synchronized void reject(String code, String message, Throwable throwable) {
    settled = true;
    errorCode = code;
  }

  public synchronized boolean isSettled() {
    return settled;
  }

  public synchronized Object getValue() {
    return value;
  }

  public synchronized String getErrorCode() {
    return errorCode;
  }
}
