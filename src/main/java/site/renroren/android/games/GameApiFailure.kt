package site.renroren.android.games

import java.io.IOException

/** An API failure with its status kept. */
class GameApiFailure(val status: Int, message: String) : IOException(message)
