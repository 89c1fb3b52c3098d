/*
 * Declares an empty class with no members, fields or behavior.
 */
package xmkj.ciyuanximusic.ciyuanximeng.components

class TopBarWithLyricKtExternalSyntheticBackport0
