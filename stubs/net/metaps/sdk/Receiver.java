/*
 * Stand-in for the Metaps reward SDK, which can't be had: what receives a reward's points.
 */
package net.metaps.sdk;

public interface Receiver {

    /** Returns true once the points are credited, so that the reward is no longer pending. */
    boolean retrieve(int points);
}
