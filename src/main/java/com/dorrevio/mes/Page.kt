/*
 * Pages the app navigates between, one constant each.
 */
package com.dorrevio.mes

enum class Page { Orders, OrderDetail, Inspections, InspectionForm, Work, Trace, Account }
