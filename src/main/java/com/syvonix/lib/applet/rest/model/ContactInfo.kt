package com.syvonix.lib.applet.rest.model

/**
 * The "contactInfo" of a privacy setting. Nothing in the SDK reads its fields, so the class names
 * the object only.
 */
class ContactInfo
