/*
 * Deferred call that runs the drawer's developer method through the DeveloperClickListener that
 * owns it.
 */
package net.torbetec.toybox;

class DeveloperRunnable implements Runnable {
    final DeveloperClickListener parent;
    DeveloperRunnable(DeveloperClickListener parent) { this.parent = parent; }
    @Override public void run() { parent.drawer.developer(); }
}
