package com.yy.mobile.framework.revenuesdk.payapi.payservice;

/**
 * The base class of the SDK's pay methods.
 */
public class DefaultPayMethod {
}
