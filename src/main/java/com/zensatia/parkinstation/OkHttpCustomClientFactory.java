/*
 * Builds the HTTP client used by React Native's networking module. It starts from the provider's
 * default builder and adds certificate pinning, so connections to the listed host patterns fail
 * unless the server's chain includes one of the pinned SHA-256 public-key hashes.
 */
package com.zensatia.parkinstation;

import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.OkHttpClientProvider;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

public class OkHttpCustomClientFactory implements OkHttpClientFactory {
    private static final String TAG = "OkHttpCustomClientFacto";

    @Override
    public OkHttpClient createNewNetworkModuleClient() {
        // A pattern added twice keeps both pins, and either one matches. A leading wildcard
        // matches exactly one subdomain label, not the bare domain.
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("*.ticketing.example", "sha256/uZt1AyQxmieeMeYmePkNi8gC8Yh/kGSVuXUBTD4YToM=")
                .add("*.ticketing.example", "sha256/+AunS7bhNLE/WURMBj7BLly6HFL3ge8PYFGhzcKMUwE=")
                .add("*.coachlines.example", "sha256/ZFHXaKoVf8ebqSxXjQczaGeWTGB2R4ajwczrFoISNVY=")
                .add("*.coachlines.example", "sha256/V1vHaS7CJiQ3014yFILlJCOgbwLU+522IWm83T4kI1A=")
                .add("*.garage-service.example", "sha256/J1gTcz0m/774/kmsAMkjTbmoJmggltkFjk6PpLl/Umw=")
                .build();

        return OkHttpClientProvider
                .createClientBuilder()
                .certificatePinner(certificatePinner)
                .build();
    }
}
