/*
 * Declares an empty class with no members, fields or behaviour.
 */
package xmkj.ciyuanximusic.ciyuanximeng.forget

class ForgetPasswordScreenKtExternalSyntheticBackport0
