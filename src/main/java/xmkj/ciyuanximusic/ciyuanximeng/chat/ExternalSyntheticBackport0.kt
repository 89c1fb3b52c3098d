/*
 * Declares an empty class with no members or behaviour.
 */
package xmkj.ciyuanximusic.ciyuanximeng.chat

class ExternalSyntheticBackport0
