package net.torbetec.toybox;
