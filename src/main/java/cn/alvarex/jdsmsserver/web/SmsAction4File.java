/*
 * Declares an empty public class in the web package with no members.
 */
package cn.alvarex.jdsmsserver.web;

public class SmsAction4File {
}
