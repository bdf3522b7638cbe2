/*
 * Stand-in for the Firebase Instance ID library's InstanceIdResult, written for this project from
 * its callers; not the library.
 */
package com.google.firebase.iid;

/**
 * The library's result also has getId, which is not declared here.
 */
public interface InstanceIdResult {

    String getToken();
}
