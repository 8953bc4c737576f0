// Stand-in for the Stealien app-protection library's SimpleAuthReal; EvsisApp only names it as a field type.
package com.stealien.simpleauth;

public class SimpleAuthReal {}
