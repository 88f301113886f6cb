/*
 * Inherits all of its behaviour from WXCallPayActivity and adds no members.
 */
package com.ay.mssg.test.wxapi;

import fly.fish.asdk.WXCallPayActivity;

public class WXPayEntryActivity extends WXCallPayActivity {

}
