/*
 * Declares an empty class; it has no members of its own.
 */
package com.talvotra.controller;

public class AlertDialogManager {
}
