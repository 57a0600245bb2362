/*
 * The four run states of the core service, in declaration order.
 */
package io.nekohasekai.sfa.constant

enum class Status { Stopped, Starting, Started, Stopping }
