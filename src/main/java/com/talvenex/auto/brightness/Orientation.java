/*
 * Two orientation values, horizontal and vertical, with no other members.
 */
package com.talvenex.auto.brightness;

enum Orientation {
	horizontal, vertical
}
