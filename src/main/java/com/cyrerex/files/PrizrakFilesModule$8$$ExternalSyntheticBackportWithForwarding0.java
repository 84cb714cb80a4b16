/*
 * Declares an empty final class with no fields or methods.
 */
package com.cyrerex.files;

public final class PrizrakFilesModule$8$$ExternalSyntheticBackportWithForwarding0 {}
