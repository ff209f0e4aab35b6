/* Stand-in for Media3's bitmap loader (see the README): the stand-in notification shows no artwork. */
package l1

import android.content.Context

class k_2(context: Context)
