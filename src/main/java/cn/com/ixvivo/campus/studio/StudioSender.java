/*
 * Empty class: it declares no members, holds no state and runs nothing.
 */
package cn.com.ixvivo.campus.studio;

public class StudioSender {}
