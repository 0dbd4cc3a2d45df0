/*
 * A package-private subtype of InodeAttributes that adds no members.
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.InodeAttributes;

class TabletAttributes extends InodeAttributes {

}
