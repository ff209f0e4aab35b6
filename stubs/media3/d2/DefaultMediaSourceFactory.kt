/* Stand-in for Media3's media source factory (see the README): the stand-in player reads its items itself. */
package d2

import android.content.Context
import l2.DefaultExtractorsFactory

class DefaultMediaSourceFactory(context: Context, extractorsFactory: DefaultExtractorsFactory)
