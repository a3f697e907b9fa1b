package com.calnorel.katalogcepat.ui.catalog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.calnorel.katalogcepat.data.AuthRepository
import com.calnorel.katalogcepat.data.CatalogRepository
import com.calnorel.katalogcepat.data.SessionStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CatalogViewModel(
    private val catalogRepository: CatalogRepository,
    private val sessionStore: SessionStore,
    private val authRepository: AuthRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(CatalogUiState(userName = sessionStore.userName))
    val state: StateFlow<CatalogUiState> = _state.asStateFlow()

    // Only the latest search may write its result, so a slow earlier answer cannot replace a newer one.
    private var searchJob: Job? = null

    /** Typing updates the field at once and searches after a short pause. */
    fun onQuery(value: String) {
        _state.update { it.copy(query = value) }
        search(debounceMs = 300)
    }

    fun search(debounceMs: Long = 0) {
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            if (debounceMs > 0) delay(debounceMs)
            _state.update { it.copy(loading = true, error = null) }
            try {
                val products = catalogRepository.search(_state.value.query)
                _state.update { it.copy(products = products, loading = false) }
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, error = e.message ?: "Gagal memuat produk.") }
            }
        }
    }

    companion object {
        fun factory(
            catalogRepository: CatalogRepository,
            sessionStore: SessionStore,
            authRepository: AuthRepository,
        ): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    CatalogViewModel(catalogRepository, sessionStore, authRepository) as T
            }
    }
}
