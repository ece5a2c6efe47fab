/*
 * Holds the package, the service class and the intent action that Upos.onCreate uses to bind the
 * remote service.
 */
package ru.melrano.upos;

/**
 * <p>
 * Constant class for services binding.
 *
 */

class SystemConst {

    public static final String packageName = "ru.melrano.upos_driver_test";
    public static final String serviceClassName = "ru.melrano.uposnative.aidl.UposTspClientAidlService";
    public static final String ACTION_AIDL = "ru.melrano.uposnative.UposTspClientAidlInterface";

}
