/*
 * Lazily builds one Cognito credentials provider, one S3 client and one TransferUtility, and keeps
 * each in a static field that is reused on later calls. Both public entry points go through
 * getS3Client, which pulls in the credentials provider, so whichever is called first builds the
 * chain from the bottom up. Every cached object is built from the application context, not from
 * the caller's context.
 */
package com.dradania.casiolib.airdata;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

public final class AWSS3Util {
    private AWSS3Util() {}

    private static CognitoCachingCredentialsProvider mCredentialsProvider;
    private static AmazonS3Client mS3Client;
    private static TransferUtility mTransferUtility;

    private static final String AWSS3_POOL_ID = "ap-northeast-1:00000000-0000-0000-0000-000000000000";

    /**
     * Returns the cached TransferUtility. On first use it is built on the shared S3 client, so it
     * uses the same credentials and region.
     */
    public static TransferUtility getTransferUtility(Context aContext) {
        if (null == mTransferUtility) {
            Context appContext = aContext.getApplicationContext();
            // The network-loss handler singleton is initialised with the application context
            // before the transfer utility is built.
            TransferNetworkLossHandler.getInstance(appContext);
            mTransferUtility = TransferUtility.builder()
                    .s3Client(getS3Client(appContext))
                    .context(appContext)
                    .build();
        }
        return mTransferUtility;
    }

    private static AmazonS3Client getS3Client(Context aContext) {
        if (null == mS3Client) {
            // The client signs requests with the Cognito credentials from getCredentialsProvider
            // and is fixed to the AP_NORTHEAST_1 region.
            mS3Client = new AmazonS3Client(getCredentialsProvider(aContext.getApplicationContext()),
                    Region.getRegion(Regions.AP_NORTHEAST_1));
        }
        return mS3Client;
    }

    private static CognitoCachingCredentialsProvider getCredentialsProvider(Context aContext) {
        if (null == mCredentialsProvider) {
            mCredentialsProvider = new CognitoCachingCredentialsProvider(
                    aContext.getApplicationContext(),
                    AWSS3_POOL_ID,
                    Regions.AP_NORTHEAST_1
            );
        }
        return mCredentialsProvider;
    }

    /**
     * Asks S3 on the calling thread whether object aKeyName exists in bucket aAwsBasePath, using
     * the shared client.
     */
    public static boolean doesObjectExist(Context aContext, String aAwsBasePath, String aKeyName) {
        return getS3Client(aContext).doesObjectExist(aAwsBasePath, aKeyName);
    }
}
