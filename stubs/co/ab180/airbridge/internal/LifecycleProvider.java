// Stand-in for the Airbridge SDK's lifecycle provider (an attribution and ad service); EvsisApp only names it as a field type.
package co.ab180.airbridge.internal;

public class LifecycleProvider {}
