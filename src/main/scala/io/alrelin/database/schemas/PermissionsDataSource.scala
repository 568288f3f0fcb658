/*
 * Pairs the permissions config with the DataSource taken from a migrated shared source, and
 * provides the pair as a ZIO layer that cannot fail.
 */
package io.alrelin.database.schemas
import io.alrelin.config.PermissionsDBConfig
import io.alrelin.database.datasource.MigratedSharedDataSource
import zio.{URLayer, ZIO, ZLayer}

import javax.sql.DataSource

final case class PermissionsDataSource(
    sharedDataSource: DataSource,
    permissionsDBConfig: PermissionsDBConfig
)

object PermissionsDataSource {
  /**
   * Depends on MigratedSharedDataSource rather than SharedDataSource and, unlike
   * SelfInitDataSource, runs no migration itself.
   */
  val layer: URLayer[MigratedSharedDataSource & PermissionsDBConfig, PermissionsDataSource] =
    ZLayer.fromZIO(for {
      permissionsDBConfig <- ZIO.service[PermissionsDBConfig]
      // Only the inner datasource field is kept, so consumers get a plain javax.sql.DataSource
      // rather than the migrated wrapper.
      sharedDataSource    <- ZIO.service[MigratedSharedDataSource]
    } yield PermissionsDataSource(sharedDataSource.datasource, permissionsDBConfig))
}
