package com.welraren.connectsdk.chains

/**
 * OKXConnect Chain Constants
 *
 * This object contains all the chain-related constants used throughout the SDK,
 * providing a single source of truth for chain identifiers and configurations.
 *
 * The constants are organized by blockchain type, with each type having its own section
 * containing both the namespace and specific chain IDs for different networks.
 */
object OKXConnectChainConstants {

    /**
     * Only the three keys listed have an entry. Looking up any other id, such as SOLANA_MAINNET or
     * SVM_TESTNET, returns null, so callers must handle a missing mapping.
     */
    object ChainMapping {
        /**
         * Chain name to chainId mapping
         */
        val chainName2IdMap = mapOf(
            Solana.CHAIN_ID.SOON_MAINNET to "svm:70000069",
            Solana.CHAIN_ID.SOON_TESTNET to "svm:70000067",
            Solana.CHAIN_ID.ECLIPSE_MAINNET to "svm:70000068"
        )
    }

    /**
     * Ethereum and EVM-compatible chain constants
     */
    object Ethereum {
        /** EVM namespace identifier used across all EVM-compatible chains */
        const val NAMESPACE_EVM = "eip155"

        /** Supported chain IDs with their EIP-155 identifiers */
        object CHAIN_ID {
            /**
             * The part before the colon always equals NAMESPACE_EVM. The part after it is the
             * decimal chain id: for example 137, which eth_chainId reports in hex as 0x89.
             */
            const val ETH = "eip155:1"         // Ethereum Mainnet
            const val POLYGON = "eip155:137"    // Polygon Mainnet
            const val BNB = "eip155:56"         // Binance Smart Chain
            const val FUSE = "eip155:122"       // Fuse Network
            const val RONIN = "eip155:2020"     // Ronin Network
            const val HARMONY = "eip155:1666600000"     // Harmony Network
        }

        /** Ethereum JSON-RPC methods */
        object Methods {
            /**
             * These strings are sent as-is as JSON-RPC method names, so spelling and case must
             * match exactly.
             */
            const val REQUEST_ACCOUNTS = "eth_requestAccounts"
            const val CHAIN_ID = "eth_chainId"
            const val WALLET_ADD_ETHEREUM_CHAIN = "wallet_addEthereumChain"
            const val WALLET_SWITCH_ETHEREUM_CHAIN = "wallet_switchEthereumChain"
            const val WALLET_WATCH_ASSET = "wallet_watchAsset"
            const val PERSONAL_SIGN = "personal_sign"
            const val SIGN_TYPED_DATA_V4 = "eth_signTypedData_v4"
            const val SEND_TRANSACTION = "eth_sendTransaction"
        }
    }

    /**
     * Solana chain constants
     */
    object Solana {
        /** Solana namespace identifier */
        const val NAMESPACE_SOLANA = "solana"

        /** Solana chain IDs in namespace:chainId format */
        object CHAIN_ID {
            const val SOLANA_MAINNET = "solana:5eykt4UsFv8P8NJdTREpY1vzqKqZKvdp"
            /**
             * This id already uses the "svm:" namespace and has no entry in ChainMapping.
             */
            const val SVM_TESTNET = "svm:70000062"
            /**
             * SOON_MAINNET and ECLIPSE_MAINNET share the part after the colon with SOLANA_MAINNET.
             * Only the prefix tells them apart, so compare whole strings, never just the
             * reference.
             */
            const val SOON_MAINNET = "soon:5eykt4UsFv8P8NJdTREpY1vzqKqZKvdp"
            const val SOON_TESTNET = "soon:4uhcVJyU9pJkvQyS88uRDiswHXSCkY3z"
            const val ECLIPSE_MAINNET = "eclipse:5eykt4UsFv8P8NJdTREpY1vzqKqZKvdp"
        }

        /** Solana-specific methods */
        object Methods {
            const val SIGN_MESSAGE = "solana_signMessage"
            const val SIGN_TRANSACTION = "solana_signTransaction"
            const val SIGN_ALL_TRANSACTIONS = "solana_signAllTransactions"
            const val SIGN_AND_SEND_TRANSACTION = "solana_signAndSendTransaction"
        }
    }
}
