// Stand-in for the Stealien app-protection library's SCRAMReal; EvsisApp only names it as a field type.
package com.stealien.appsuitlibrary;

public class SCRAMReal {}
