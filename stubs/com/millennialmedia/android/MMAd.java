/*
 * Stand-in for the Millennial Media SDK (not served by the registries): an ad that a request
 * listener is told about.
 */
package com.millennialmedia.android;

public interface MMAd {
}
