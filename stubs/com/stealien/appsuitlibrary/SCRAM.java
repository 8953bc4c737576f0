// Stand-in for the Stealien app-protection library's SCRAM; EvsisApp only names it as a field type.
package com.stealien.appsuitlibrary;

public class SCRAM {}
