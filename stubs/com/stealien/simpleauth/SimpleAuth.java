// Stand-in for the Stealien app-protection library's SimpleAuth; EvsisApp only names it as a field type.
package com.stealien.simpleauth;

public class SimpleAuth {}
