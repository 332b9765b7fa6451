package com.example.system_info_plus;

/**
 * Empty resource class of the plugin.
 */
public final class SystemInfoResources {}
