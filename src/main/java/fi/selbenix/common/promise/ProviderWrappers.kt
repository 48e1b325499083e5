package fi.selbenix.common.promise

import fi.selbenix.common.Optional
import fi.selbenix.rxjava.Single

// Emits the first non-null value held by the provider, then completes.
fun <T : Optional<U>, U> ProviderCurrentValueWrapper<T>.nonNullSingle(): Single<U> =
    observable.filter { it.value != null }.take(1).map { it.value!! }.singleOrError()
