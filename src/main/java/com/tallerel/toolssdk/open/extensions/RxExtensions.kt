/*
 * Shorthands for choosing RxJava threads, where subscribeOn picks where upstream work starts and
 * observeOn picks where results are delivered, with Observable and Single getting matching sets.
 */
package com.tallerel.toolssdk.open.extensions

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/* Observable convenience extensions */

fun <T : Any> Observable<T>.runOnMainObsOnMain(): Observable<T> =
    this.subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())

/**
 * Work runs on the io pool and results come back on the Android main thread, which suits UI
 * updates.
 */
fun <T : Any> Observable<T>.runOnIoObsOnMain(): Observable<T> =
    this.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

/**
 * Both the work and the delivery stay on the io pool, so subscribers must not touch views.
 */
fun <T : Any> Observable<T>.runOnIoObsOnIo(): Observable<T> =
    this.subscribeOn(Schedulers.io()).observeOn(Schedulers.io())

/* Single convenience extensions */

fun <T : Any> Single<T>.runOnIoObsOnMain(): Single<T> =
    this.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

fun <T : Any> Single<T>.runOnMainObsOnMain(): Single<T> =
    this.subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())

fun <T : Any> Single<T>.runOnIoObsOnIo(): Single<T> =
    this.subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
