/*
 * Receives an error report made of a description, a game error code and an underlying error type.
 */
package com.draratro.singstar.network;

import com.draratro.singstar.wga.GameConnectionState;

public interface ErrorCallback
{
	void errorOccured(String description, GameConnectionState.GameErrorCode errorType, GameConnectionState.UnderlyingErrorType nativeErrCode);
}
