/*
 * Handles a revert response delivered as an Android Message and reports the outcome to a
 * RevertMultiFileCallback. It reads the REVERT_RESULT string from the message's Bundle, maps it to
 * a RevertResultKey and branches on it. On DOWNLOAD_SUCCESS the STC_DATA bytes go through the
 * packager's unpack, and the callback is told the data was reverted. Only after that does the
 * CLOUD_GAME_SUMMARY JSON get unmarshalled and stored in the summary repository. On FAILURE the
 * service error code is translated for the callback, and any other key is only logged.
 */
package com.amazon.ags.client.whispersync;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.whispersync.GameSummary;
import com.amazon.ags.api.whispersync.RevertMultiFileCallback;
import com.amazon.ags.client.whispersync.savedgame.JsonSummaryMarshaller;
import com.amazon.ags.client.whispersync.savedgame.SummaryMarshaller;
import com.amazon.ags.client.whispersync.savedgame.SummaryRepository;
import com.amazon.ags.constants.whispersync.RevertResultKey;

import java.io.IOException;

public class RevertMultiFileCallbackHandler extends Handler
{
  private static final String FEATURE_NAME = "STC";
  /**
   * Gives "STC_RevertMultiFileCallbackHandler", because getSimpleName drops the package.
   */
  private static final String TAG = FEATURE_NAME + "_"
      + RevertMultiFileCallbackHandler.class.getSimpleName();
  private final GameSavePackager packager;
  /**
   * Each handler builds its own JSON marshaller, which turns the cloud summary string into a
   * GameSummary for the repository.
   */
  private final SummaryMarshaller marshaller = new JsonSummaryMarshaller();
  private final SummaryRepository summaryRepository;
  private RevertMultiFileCallback callback;
  
  public RevertMultiFileCallbackHandler(RevertMultiFileCallback _callback,
      SummaryRepository _summaryRepository, GameSavePackager _packager)
  {
    callback = _callback;
    summaryRepository = _summaryRepository;
    packager = _packager;
  }
  
  /**
   * Returns true only when unpack completes without an IOException, and then the callback gets
   * onRevertedGameData. On an IOException the callback already receives IO_ERROR here, so the
   * caller must not report the failure again.
   */
  private boolean processDownloadedData(byte[] gameData)
  {
    boolean isSuccessful = true;
    
    try
    {
      packager.unpack(gameData);
      callback.onRevertedGameData();
    }
    catch (IOException e)
    {
      Log.e(TAG, "Exception during unpacking of reverted game data", e);
      callback.onRevertFailure(ErrorCode.IO_ERROR);
      isSuccessful = false;
    }
    return isSuccessful;
  }
  
  @Override
  public final void handleMessage(Message msg)
  {
    Log.i(TAG, "Handling Revert response message");
    
    Bundle data = msg.getData();
    
    if (data == null)
    {
      callback.onRevertFailure(ErrorCode.UNRECOVERABLE);
    }
    
    String rawRevertResultValue =
        data.getString("REVERT_RESULT");
    
    if (rawRevertResultValue == null)
    {
      callback.onRevertFailure(ErrorCode.UNRECOVERABLE);
      Log.e(TAG, "Received null revert result");
    }
    else
    {
      RevertResultKey revertResultKey = null;
      
      try
      {
        // valueOf needs the exact constant name, case included. Any other string throws
        // IllegalArgumentException, which is reported as UNRECOVERABLE and ends handling early.
        revertResultKey = RevertResultKey.valueOf(rawRevertResultValue);
      }
      catch (IllegalArgumentException e)
      {
        callback.onRevertFailure(ErrorCode.UNRECOVERABLE);
        Log.e(TAG, "Received unrecognized revert result of: <"
            + rawRevertResultValue + ">");
        return;
      }
      
      String cloudGameSummaryJSON = null;
      
      switch (revertResultKey)
      {
        case DOWNLOAD_SUCCESS:
          Log.d(TAG, "Revert Download Success");
          
          byte[] gameData = data.getByteArray("STC_DATA");
          
          // A missing array and a zero-length array are both reported as IO_ERROR, and the break
          // skips unpacking and the summary.
          if (gameData == null || gameData.length == 0)
          {
            Log.e(TAG, "Expected downloaded gameData ");
            callback.onRevertFailure(ErrorCode.IO_ERROR);
            break;
          }
          
          Log.d(TAG, "Received callback DOWNLOAD_SUCCESS gameData .length = " + gameData.length);
          
          // The cloud summary is stored only when unpacking succeeded. On failure the callback has
          // already been given IO_ERROR inside processDownloadedData.
          if (processDownloadedData(gameData))
          {
            cloudGameSummaryJSON =
                data.getString("CLOUD_GAME_SUMMARY");
            GameSummary summary = marshaller.unmarshal(cloudGameSummaryJSON);
            summaryRepository.storeSummary(summary);
          }
          else
          {
            Log.d(TAG, "Ignoring reverted gameData.");
          }
          break;
        case FAILURE:
          Log.e(TAG, "Revert Failed");
          
          // Bundle.getInt yields 0 when the key is absent, so a missing code still reaches
          // fromServiceResponseCode.
          int errorCode = data.getInt("ERROR");
          callback.onRevertFailure(ErrorCode.fromServiceResponseCode(errorCode));
          
          break;
        // Any other RevertResultKey value is only logged, and the callback is not notified.
        default:
          Log.w(TAG, "Unexpected message received.  Result="
              + revertResultKey + " " + msg.toString());
      }
    }
  }
}
