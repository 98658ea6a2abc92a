/*
 * Declares a PlayerActivity subclass with no members, inheriting all behaviour unchanged.
 */
package org.fenmetor.app;

public final class LinkPlayerActivity extends PlayerActivity {}
